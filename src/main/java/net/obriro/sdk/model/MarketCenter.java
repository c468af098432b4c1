package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes the center of a market.
 *
 * @see Location
 * @see Market
 */
public class MarketCenter {
    /**
     * The JSON key for the ID.
     */
    private static final String JSON_KEY_ID = "id";

    /**
     * The JSON key for the name.
     */
    private static final String JSON_KEY_NAME = "name";

    /**
     * The JSON key for the market ID.
     */
    private static final String JSON_KEY_MARKET_ID = "market_id";

    /**
     * The JSON key for the market name.
     */
    private static final String JSON_KEY_MARKET_NAME = "market_name";

    /**
     * The JSON key for latitude.
     */
    private static final String JSON_KEY_LATITUDE = "latitude";

    /**
     * The JSON key for longitude.
     */
    private static final String JSON_KEY_LONGITUDE = "longitude";

    /**
     * The JSON key for radius.
     */
    private static final String JSON_KEY_RADIUS = "radius";

    /**
     * The JSON key for alert radius.
     */
    private static final String JSON_KEY_ALERT_RADIUS = "alert_radius";

    /**
     * The JSON key for master status.
     */
    private static final String JSON_KEY_IS_MASTER = "is_master";

    /**
     * The market center ID.
     */
    private int mId = Integer.MIN_VALUE;

    /**
     * The market center's name.
     */
    private String mName = null;

    /**
     * The ID of the associated market.
     */
    private int mMarketId = Integer.MIN_VALUE;

    /**
     * The name of the associated market.
     */
    private String mMarketName = null;

    /**
     * The market center's latitude.
     */
    private double mLatitude = Double.NaN;

    /**
     * The market center's longitude.
     */
    private double mLongitude = Double.NaN;

    /**
     * The market center's radius.
     */
    private float mRadius = Float.NaN;

    /**
     * The market center's alert radius.
     */
    private float mAlertRadius = Float.NaN;

    /**
     * Whether this market center is a master.
     */
    private boolean mIsMaster = false;

    /**
     * Constructor to create an empty object.
     */
    public MarketCenter() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public MarketCenter(final MarketCenter other) {
        // All fields are primitives or strings, so the copy is independent of the original.
        mId = other.mId;
        mName = other.mName;
        mMarketId = other.mMarketId;
        mMarketName = other.mMarketName;
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
        mRadius = other.mRadius;
        mAlertRadius = other.mAlertRadius;
        mIsMaster = other.mIsMaster;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public MarketCenter(final JSONObject json) {
        // Integer.MIN_VALUE marks a missing ID so it is not confused with a real ID of 0; the
        // market ID uses the same marker.
        mId = json.optInt(JSON_KEY_ID, Integer.MIN_VALUE);
        mName = json.optString(JSON_KEY_NAME, null);
        mMarketId = json.optInt(JSON_KEY_MARKET_ID, Integer.MIN_VALUE);
        mMarketName = json.optString(JSON_KEY_MARKET_NAME, null);
        mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
        // Radii are read as double and narrowed to float, which can lose precision. For example,
        // 0.1 becomes 0.1f, which is 0.10000000149011612 when widened back in toJSONObject. A
        // missing key stays NaN.
        mRadius = (float)json.optDouble(JSON_KEY_RADIUS, Double.NaN);
        mAlertRadius = (float)json.optDouble(JSON_KEY_ALERT_RADIUS, Double.NaN);
        // The "is_master" key holds 1 or 0, as toJSONObject writes it. A missing key leaves the
        // flag false.
        mIsMaster = json.optInt(JSON_KEY_IS_MASTER, 0) == 1;
    }

    /**
     * Returns the market center ID.
     * @return The ID.
     */
    public final int getId() {
        return mId;
    }

    /**
     * Sets the market center ID.
     * @param value The ID.
     */
    public final void setId(final int value) {
        mId = value;
    }

    /**
     * Returns the market center's name.
     * @return The name.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the market center's name.
     * @param value The name.
     */
    public final void setName(final String value) {
        mName = value;
    }

    /**
     * Returns the ID of the associated market.
     * @return The market ID.
     */
    public final int getMarketId() {
        return mMarketId;
    }

    /**
     * Sets the ID of the associated market.
     * @param value The market ID.
     */
    public final void setMarketId(final int value) {
        mMarketId = value;
    }

    /**
     * Returns the name of the associated market.
     * @return The market name.
     */
    public final String getMarketName() { return mMarketName; }

    /**
     * Sets the name of the associated market.
     * @param value The market name.
     */
    public final void setMarketName(final String value) {
        mMarketName = value;
    }

    /**
     * Returns the market center's latitude.
     * @return The latitude.
     */
    public final double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the market center's latitude.
     * @param value The latitude.
     */
    public final void setLatitude(final double value) {
        mLatitude = value;
    }

    /**
     * Returns the market center's longitude.
     * @return The longitude.
     */
    public final double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the market center's longitude.
     * @param value The longitude.
     */
    public final void setLongitude(final double value) {
        mLongitude = value;
    }

    /**
     * Returns the market center's radius.
     * @return The radius.
     */
    public final float getRadius() {
        return mRadius;
    }

    /**
     * Sets the market center's radius.
     * @param value The radius.
     */
    public final void setRadius(final float value) {
        mRadius = value;
    }

    /**
     * Returns the market center's alert radius.
     * @return The alert radius.
     */
    public final float getAlertRadius() {
        return mAlertRadius;
    }

    /**
     * Sets the market center's alert radius.
     * @param value The alert radius.
     */
    public final void setAlertRadius(final float value) {
        mAlertRadius = value;
    }

    /**
     * Returns whether this market center is a master.
     * @return <code>true</code> if the market center is a master; otherwise, <code>false</code>.
     */
    public final boolean isMaster() {
        return mIsMaster;
    }

    /**
     * Sets whether this market center is a master.
     * @param value <code>true</code> if the market center is a master; otherwise, <code>false</code>.
     */
    public final void setIsMaster(final boolean value) {
        mIsMaster = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        // Coordinates and both radii must be finite, because put rejects NaN and @SneakyThrows
        // passes that exception on without a throws clause. An ID left at Integer.MIN_VALUE is
        // written as that number, -2147483648.
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_ID, mId);
        // A null name or market name stores no key.
        json.put(JSON_KEY_NAME, mName);
        json.put(JSON_KEY_MARKET_ID, mMarketId);
        json.put(JSON_KEY_MARKET_NAME, mMarketName);
        json.put(JSON_KEY_LATITUDE, mLatitude);
        json.put(JSON_KEY_LONGITUDE, mLongitude);
        json.put(JSON_KEY_RADIUS, (double)mRadius);
        json.put(JSON_KEY_ALERT_RADIUS, (double)mAlertRadius);
        // The flag is written as 1 or 0, not as a JSON boolean.
        json.put(JSON_KEY_IS_MASTER, mIsMaster ? 1 : 0);

        return json;
    }
}
