package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * @class LocationStoryItem
 * Describes metadata related to a story related to a location.
 */
public class LocationStoryItem {
    /**
     * The JSON key for the image URL.
     */
    private static final String JSON_KEY_IMAGE = "image";

    /**
     * The image URL.
     */
    private String mImage = null;

    /**
     * Constructor to create an empty object.
     */
    public LocationStoryItem() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public LocationStoryItem(final LocationStoryItem other) {
        mImage = other.mImage;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public LocationStoryItem(final JSONObject json) {
        // A missing "image" key leaves the URL null.
        mImage = json.optString(JSON_KEY_IMAGE, null);
    }

    /**
     * Returns the location story photo/image URL.
     * @return The image URL.
     */
    public final String getImage() {
        return mImage;
    }

    /**
     * Sets the location story photo/image URL.
     * @param value The image URL.
     */
    public final void setImage(final String value) {
        mImage = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        // A null image stores no key, so the output is an empty JSON object, which reads back as
        // null.
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_IMAGE, mImage);

        return json;
    }
}
