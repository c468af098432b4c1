package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Describes a market in which locations reside.
 *
 * @see Location
 * @see MarketCenter
 */
public class Market {
    /**
     * The JSON key for the ID.
     */
    private static final String JSON_KEY_ID = "id";

    /**
     * The JSON key for the name.
     */
    private static final String JSON_KEY_NAME = "name";

    /**
     * The JSON key for latitude.
     */
    private static final String JSON_KEY_LATITUDE = "latitude";

    /**
     * The JSON key for longitude.
     */
    private static final String JSON_KEY_LONGITUDE = "longitude";

    /**
     * The market ID.
     */
    private String mId = null;

    /**
     * The market's name.
     */
    private String mName = null;

    /**
     * The market's latitude.
     */
    private double mLatitude = Double.NaN;

    /**
     * The market's longitude.
     */
    private double mLongitude = Double.NaN;

    /**
     * Constructor to create an empty object.
     */
    public Market() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public Market(final Market other) {
        // All fields are primitives or strings, so the copy is independent of the original.
        mId = other.mId;
        mName = other.mName;
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public Market(final JSONObject json) {
        // The market ID is kept as a string here, while MarketCenter keeps its market ID as an
        // int; a missing key leaves it null.
        mId = json.optString(JSON_KEY_ID, null);
        mName = json.optString(JSON_KEY_NAME, null);
        // NaN marks a missing coordinate, so test with Double.isNaN; 0.0 would be a real position.
        mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
    }

    /**
     * Returns the market ID.
     * @return The market ID.
     */
    public final String getId() {
        return mId;
    }

    /**
     * Sets the market ID.
     * @param value The market ID.
     */
    public final void setId(final String value) {
        mId = value;
    }

    /**
     * Returns the market's name.
     * @return The market name.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the market's name.
     * @param value The market name.
     */
    public final void setName(final String value) {
        mName = value;
    }

    /**
     * Returns the market's latitude.
     * @return The latitude.
     */
    public final double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the market's latitude.
     * @param value The latitude.
     */
    public final void setLatitude(final double value) {
        mLatitude = value;
    }

    /**
     * Returns the market's longitude.
     * @return The longitude.
     */
    public final double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the market's longitude.
     * @param value The longitude.
     */
    public final void setLongitude(final double value) {
        mLongitude = value;
    }
}
