/*
 * Adds a location id and an array of collection ids to the paging values inherited from
 * PageParams.
 */
package net.obriro.sdk.requests.params;

public class GetCollectionsParams extends PageParams {

    private String mLocationId = null;

    private String[] mCollectionIds = null;

    public final String getLocationId() {
        return mLocationId;
    }

    public final GetCollectionsParams setLocationId(String locationId) {
        mLocationId = locationId;
        return this;
    }

    public final String[] getCollectionIds() {
        return mCollectionIds;
    }

    /**
     * Returns void, unlike setLocationId, and stores the caller's array itself rather than a copy.
     */
    public final void setCollectionIds(String[] collectionIds) {
        mCollectionIds = collectionIds;
    }
}
