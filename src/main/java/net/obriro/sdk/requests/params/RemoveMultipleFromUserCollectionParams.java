/*
 * Holds one collection id, several location ids, an organization id and an optional position for a
 * remove request that targets many locations in one collection. It only stores these values, and
 * its setters can be chained.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class RemoveMultipleFromUserCollectionParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mCollectionId = null;
    /**
     * The array is kept by reference: setLocationIds stores the caller's array and getLocationIds
     * hands the same one back, so edits made to it later show here. It stays null until set.
     */
    private String[] mLocationIds = null;
    private String mOrganizationId = null;
    /**
     * NaN stands for no coordinate, so 0.0 is kept as a real value.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getCollectionId() {
        return mCollectionId;
    }

    /**
     * Returns this, e.g. new
     * RemoveMultipleFromUserCollectionParams().setCollectionId(c).setLocationIds(ids).
     */
    public final RemoveMultipleFromUserCollectionParams setCollectionId(String value) {
        mCollectionId = value;
        return this;
    }

    public final String[] getLocationIds() {
        return mLocationIds;
    }

    public final RemoveMultipleFromUserCollectionParams setLocationIds(String[] value) {
        mLocationIds = value;
        return this;
    }

    public final String getOrganizationId() {
        return mOrganizationId;
    }

    public final RemoveMultipleFromUserCollectionParams setOrganizationId(String value) {
        mOrganizationId = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final RemoveMultipleFromUserCollectionParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final RemoveMultipleFromUserCollectionParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }
}
