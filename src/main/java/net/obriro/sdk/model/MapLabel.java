package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes a label to display on a map.
 */
public class MapLabel {
    /**
     * The JSON key for the label name.
     */
    private static final String JSON_KEY_MAP_LABEL = "map_label";

    /**
     * The JSON key for the latitude.
     */
    private static final String JSON_KEY_LATITUDE = "latitude";

    /**
     * The JSON key for the longitude.
     */
    private static final String JSON_KEY_LONGITUDE = "longitude";

    /**
     * The JSON key for the icon's URL.
     */
    private static final String JSON_KEY_ICON_URL = "icon_url";

    /**
     * The label name.
     */
    private String mName = null;

    /**
     * The latitude at which to show the label.
     */
    private double mLatitude = Double.NaN;

    /**
     * The longitude at which to show the label.
     */
    private double mLongitude = Double.NaN;

    /**
     * The URL to the label's icon.
     */
    private String mIconUrl = null;

    /**
     * Constructor to create an empty object.
     */
    public MapLabel() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public MapLabel(final MapLabel other) {
        // All fields are primitives or strings, so the copy shares nothing that can change.
        mName = other.mName;
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
        mIconUrl = other.mIconUrl;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public MapLabel(final JSONObject json) {
        // The name comes from the "map_label" key, not "name", and toJSONObject writes it back
        // under the same key.
        mName = json.optString(JSON_KEY_MAP_LABEL, null);
        // NaN marks a missing coordinate, since 0.0 is a valid latitude and longitude. Check with
        // Double.isNaN, because comparing with == NaN is always false.
        mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
        mIconUrl = json.optString(JSON_KEY_ICON_URL, null);
    }

    /**
     * Returns the label name.
     * @return The label name.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the label name.
     * @param value The label name.
     */
    public final void setName(final String value) {
        mName = value;
    }

    /**
     * Returns the latitude at which to show the label.
     * @return The latitude.
     */
    public final double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the latitude at which to show the label.
     * @param value The latitude.
     */
    public final void setLatitude(final double value) {
        mLatitude = value;
    }

    /**
     * Returns the longitude at which to show the label.
     * @return The longitude.
     */
    public final double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the longitude at which to show the label.
     * @param value The longitude.
     */
    public final void setLongitude(final double value) {
        mLongitude = value;
    }

    /**
     * Returns the URL to the label's icon.
     * @return The URL.
     */
    public final String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Sets the URL to the label's icon.
     * @param value The URL.
     */
    public final void setIconUrl(final String value) {
        mIconUrl = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        // Latitude and longitude must be finite here. The JSON library rejects NaN in put, and
        // @SneakyThrows passes that exception to the caller without a throws clause, so a label
        // without coordinates cannot be serialized.
        JSONObject json = new JSONObject();

        // A null name or icon URL stores no key.
        json.put(JSON_KEY_MAP_LABEL, mName);
        json.put(JSON_KEY_LATITUDE, mLatitude);
        json.put(JSON_KEY_LONGITUDE, mLongitude);
        json.put(JSON_KEY_ICON_URL, mIconUrl);

        return json;
    }
}
