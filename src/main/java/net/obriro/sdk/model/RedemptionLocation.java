/*
 * Abstract base that holds a location id and coordinates and writes them as JSON. Its constructors
 * are package-private, so only subclasses in the same package can create one: blank, as a copy, or
 * from JSON. Unset coordinates are NaN.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public abstract class RedemptionLocation {

    private static final String JSON_KEY_LOCATION_ID = "location_id";

    private static final String JSON_KEY_LATITUDE = "latitude";

    private static final String JSON_KEY_LONGITUDE = "longitude";

    private String mLocationId;
    public final String getLocationId() { return mLocationId; }
    public final void setLocationId(String value) { mLocationId = value; }

    private double mLatitude;
    public final double getLatitude() { return mLatitude; }
    public final void setLatitude(double value) { mLatitude = value; }

    private double mLongitude;
    public final double getLongitude() { return mLongitude; }
    public final void setLongitude(double value) { mLongitude = value; }

    RedemptionLocation() {
        mLocationId = null;
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
    }

    RedemptionLocation(final RedemptionLocation other) {
        mLocationId = other.mLocationId;
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
    }

    RedemptionLocation(final JSONObject json) {
        // A missing or JSON-null id stays null, and missing or non-numeric coordinates become NaN.
        mLocationId = json.optString(JSON_KEY_LOCATION_ID, null);
        mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
    }

    @SneakyThrows
    public JSONObject toJSONObject() {

        final JSONObject json = new JSONObject();
        // put with a null value drops the key, so a null id or a NaN coordinate is left out rather
        // than written as JSON null.
        json.put(JSON_KEY_LOCATION_ID, mLocationId);
        json.put(JSON_KEY_LATITUDE, !Double.isNaN(mLatitude) ? mLatitude : null);
        json.put(JSON_KEY_LONGITUDE, !Double.isNaN(mLongitude) ? mLongitude : null);

        return json;
    }
}
