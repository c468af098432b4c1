/*
 * Pairs one location id with an array of collection ids, the reverse layout of
 * RemoveMultipleFromUserCollectionParams, for a remove request aimed at one location across
 * several collections; setters chain.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class RemoveSingleFromUserCollectionsParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mLocationId = null;
    /**
     * Held by reference and null until set; the getter returns the very array that was passed in.
     */
    private String[] mCollectionIds = null;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getLocationId() {
        return mLocationId;
    }

    public final RemoveSingleFromUserCollectionsParams setLocationId(String value) {
        mLocationId = value;
        return this;
    }

    public final String[] getCollectionIds() {
        return mCollectionIds;
    }

    public final RemoveSingleFromUserCollectionsParams setCollectionIds(String[] value) {
        mCollectionIds = value;
        return this;
    }
}
