package net.obriro.sdk.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes a link related to a location.
 */
public class Link {

    /**
     * A link of type "website".
     */
    public static final String TYPE_WEBSITE = "website";

    /**
     * A link of type "Twitter".
     */
    public static final String TYPE_TWITTER = "twitter";

    /**
     * A link of type "Facebook".
     */
    public static final String TYPE_FACEBOOK = "facebook";

    /**
     * A link of type "phone".
     */
    public static final String TYPE_PHONE = "phone";

    /**
     * Refers to the key on the {@link HashMap} returned by {@link #getData()} containing a Twitter
     * or Facebook account name.
     */
    public static final String DATA_SCREEN_NAME = "screen_name";

    /**
     * Refers to the key on the {@link HashMap} returned by {@link #getData()} containing a Facebook
     * account ID.
     */
    public static final String DATA_FACEBOOK_ID = "facebook_id";

    /**
     * Refers to the key on the {@link HashMap} returned by {@link #getData()} containing a phone
     * number.
     */
    public static final String DATA_TARGET = "target";

    /**
     * The JSON key for the label.
     */
    private static final String JSON_KEY_LABEL = "label";

    /**
     * The JSON key for the image URL.
     */
    private static final String JSON_KEY_ICON = "icon";

    /**
     * The JSON key for the type.
     */
    private static final String JSON_KEY_TYPE = "type";

    /**
     * The JSON key for the data.
     */
    private static final String JSON_KEY_DATA = "data";

    /**
     * The link label.
     */
    private String mLabel = null;

    /**
     * The link icon URL.
     */
    private String mIconUrl = null;

    /**
     * The link type.
     */
    private String mType = null;

    /**
     * The data associated with the link.
     */
    private HashMap<String, String> mData = null;

    /**
     * Constructor to create an empty object.
     */
    public Link() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public Link(final Link other) {
        // The strings are shared, but the data map is copied, so changing one link's map does not
        // change the other's.
        mLabel = other.mLabel;
        mIconUrl = other.mIconUrl;
        mType = other.mType;
        // A null map stays null instead of becoming an empty map.
        mData = (other.mData != null) ? new HashMap<String, String>(other.mData) : null;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    @SneakyThrows
    public Link(final JSONObject json) {
        mLabel = json.optString(JSON_KEY_LABEL, null);
        mIconUrl = json.optString(JSON_KEY_ICON, null);
        mType = json.optString(JSON_KEY_TYPE, null);

        // A missing "data" key, a value that is not an object and an empty object all leave mData
        // null, never an empty map.
        final JSONObject dataJson = json.optJSONObject(JSON_KEY_DATA);
        int count = (dataJson != null) ? dataJson.length() : 0;
        if (count > 0) {
            mData = new HashMap<String, String>(count);

            String key;
            for (final Iterator<String> it = dataJson.keys(); it.hasNext(); ) {
                key = it.next();
                mData.put(key, dataJson.getString(key));
            }
        }
        else {
            mData = null;
        }
    }

    /**
     * Returns the link label.
     * @return The link label.
     */
    public final String getLabel() {
        return mLabel;
    }

    /**
     * Sets the link label.
     * @param value The link label.
     */
    public final void setLabel(final String value) {
        mLabel = value;
    }

    /**
     * Returns the link icon URL.
     * @return The link icon URL.
     */
    public final String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Sets the link icon URL.
     * @param value The link icon URL.
     */
    public final void setIconUrl(final String value) {
        mIconUrl = value;
    }

    /**
     * Returns the link type.
     * @return The link type.
     */
    public final String getType() {
        return mType;
    }

    /**
     * Sets the link type.
     * @param value The link type.
     */
    public final void setType(final String value) {
        mType = value;
    }

    /**
     * Returns the data associated with the link. See the DATA_* constants for the known keys.
     * @return The link data.
     */
    public final HashMap<String, String> getData() {
        // Returns the internal map itself, not a copy; changes made by the caller change this link
        // and its JSON output.
        return mData;
    }

    /**
     * Sets the data associated with the link.
     * @param value The link data.
     */
    public final void setData(final HashMap<String, String> value) {
        // Stores the given map without copying it; null removes the data from the JSON output.
        mData = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        // A null label, icon or type is left out of the JSON, since put with a null value stores
        // nothing.
        json.put(JSON_KEY_LABEL, mLabel);
        json.put(JSON_KEY_ICON, mIconUrl);
        json.put(JSON_KEY_TYPE, mType);

        // A null map writes no "data" key, while an empty map set through setData writes an empty
        // object; the JSON constructor reads both back as null.
        if (mData != null) {
            JSONObject dataJson = new JSONObject();
            for (final Map.Entry<String, String> entry: mData.entrySet()) {
                dataJson.put(entry.getKey(), entry.getValue());
            }

            json.put(JSON_KEY_DATA, dataJson);
        }

        return json;
    }
}
