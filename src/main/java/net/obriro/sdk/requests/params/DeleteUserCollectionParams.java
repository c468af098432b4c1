/*
 * Carries the id of the user collection to delete, null until set; the setter returns this, so it
 * can be chained.
 */
package net.obriro.sdk.requests.params;

public class DeleteUserCollectionParams {

    private String mCollectionId = null;

    public final String getCollectionId() {
        return mCollectionId;
    }

    public final DeleteUserCollectionParams setCollectionId(String collectionId) {
        mCollectionId = collectionId;
        return this;
    }
}
