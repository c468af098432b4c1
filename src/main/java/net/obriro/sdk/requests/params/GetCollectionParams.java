/*
 * Holds a collection id and the coordinates sent with it, all set through setters that return this
 * so they chain. The id starts as null and both coordinates as NaN, which must be tested with
 * Double.isNaN because NaN never equals itself.
 */
package net.obriro.sdk.requests.params;

public class GetCollectionParams {

    private String mCollectionId = null;

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    public final String getCollectionId() {
        return mCollectionId;
    }

    public final GetCollectionParams setCollectionId(String collectionId) {
        mCollectionId = collectionId;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetCollectionParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetCollectionParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }
}
