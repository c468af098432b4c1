/*
 * Extends Collection with a user collection id and a creation time, parsing both from the same
 * JSON object the base class reads. getId and setId are routed to the user collection id.
 * Serialization starts from the base class output and then adds that id.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class UserCollection extends Collection {
    private static final String JSON_KEY_USER_COLLECTION_ID = "user_collection_id";
    private static final String JSON_KEY_CREATED_AT = "created_at";

    private String mUserCollectionId = null;
    private String mCreatedAt = null;

    public UserCollection() {}

    /**
     * The base part is copied first through Collection's copy constructor, and then the two fields
     * of this subclass are copied.
     */
    public UserCollection(UserCollection other) {
        super(other);
        mUserCollectionId = other.mUserCollectionId;
        mCreatedAt = other.mCreatedAt;
    }

    public UserCollection(JSONObject json) {
        super(json);
        mUserCollectionId = json.optString(JSON_KEY_USER_COLLECTION_ID, null);
        mCreatedAt = json.optString(JSON_KEY_CREATED_AT, null);
    }

    /**
     * Returns the user collection id, so callers of getId on this type get that value.
     */
    @Override
    public final String getId() {
        return getUserCollectionId();
    }

    /**
     * Writes into the user collection id field, the same field getId reads.
     */
    @Override
    public final void setId(String id) {
        setUserCollectionId(id);
    }

    public final String getUserCollectionId() {
        return mUserCollectionId;
    }

    public final void setUserCollectionId(String userCollectionId) {
        mUserCollectionId = userCollectionId;
    }

    public final String getCreatedAt() {
        return mCreatedAt;
    }

    public final void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    @Override
    @SneakyThrows
    public JSONObject toJSONObject() {
        // Builds on the base class JSON and adds "user_collection_id"; mCreatedAt is not written.
        JSONObject json = super.toJSONObject();
        json.put(JSON_KEY_USER_COLLECTION_ID, mUserCollectionId);
        return json;
    }

}
