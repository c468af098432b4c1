/*
 * Holds the collection id setting and moves it through three forms: JSON under the "collection_id"
 * key, a Parcel holding a single string, and a copy constructor. Each form carries only that one
 * possibly-null string.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBCollectionConfig implements Parcelable {
    private static final String JSON_KEY_COLLECTION_ID = "collection_id";

    private String mCollectionId;

    public static final Creator<CBCollectionConfig> CREATOR = new Creator<CBCollectionConfig>() {
        @Override
        public CBCollectionConfig createFromParcel(Parcel parcel) {
            return new CBCollectionConfig(parcel);
        }

        @Override
        public CBCollectionConfig[] newArray(int i) {
            return new CBCollectionConfig[i];
        }
    };

    public CBCollectionConfig() {
        super();

        mCollectionId = null;
    }

    public CBCollectionConfig(JSONObject json) {
        // A missing "collection_id" key leaves the id null instead of an empty string, because of
        // the null fallback.
        mCollectionId = json.optString(JSON_KEY_COLLECTION_ID, null);
    }

    /**
     * Copies the id from another config. The argument must not be null.
     */
    public CBCollectionConfig(CBCollectionConfig collectionConfig) {
        mCollectionId = collectionConfig.mCollectionId;
    }

    private CBCollectionConfig(Parcel parcel) {
        // Private, so it is used only by CREATOR. It reads the one string written by
        // writeToParcel.
        mCollectionId = parcel.readString();
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public void setCollectionId(String collectionId) {
        this.mCollectionId = collectionId;
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the collection id is written, and it may be null.
        parcel.writeString(mCollectionId);
    }

    // JSON serialization

    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // In Android's org.json, putting a null value removes the key. A null id therefore
            // yields an empty JSON object, which the JSON constructor reads back as null.
            json.put(JSON_KEY_COLLECTION_ID, mCollectionId);
        }
        catch (JSONException jsonX) {
            // The checked JSONException is rethrown unchecked so callers need no try block.
            throw new RuntimeException(jsonX);
        }

        return json;
    }
}
