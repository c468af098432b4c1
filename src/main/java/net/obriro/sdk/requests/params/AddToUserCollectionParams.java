/*
 * Holds the inputs for adding locations to a user collection: a collection id, an array of
 * location ids, an organization id and a coordinate pair. Each setter returns the same object, so
 * calls chain, e.g. new AddToUserCollectionParams().setCollectionId(id).setLatitude(lat). Fields
 * start empty: null references and NaN coordinates.
 */
package net.obriro.sdk.requests.params;

public class AddToUserCollectionParams {

    private String mCollectionId = null;

    /**
     * The array is stored as given, not copied, so later changes to the caller's array show
     * through getLocationIds.
     */
    private String[] mLocationIds = null;

    private String mOrganizationId = null;

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    public final String getCollectionId() {
        return mCollectionId;
    }

    public final AddToUserCollectionParams setCollectionId(String collectionId) {
        mCollectionId = collectionId;
        return this;
    }

    public final String[] getLocationIds() {
        return mLocationIds;
    }

    public final AddToUserCollectionParams setLocationIds(String[] locationIds) {
        mLocationIds = locationIds;
        return this;
    }

    public final String getOrganizationId() {
        return mOrganizationId;
    }

    public final AddToUserCollectionParams setOrganizationId(String organizationId) {
        mOrganizationId = organizationId;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final AddToUserCollectionParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final AddToUserCollectionParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }
}
