/*
 * Holds the data for the home screen: a search radius, a reverse-geocoded location string,
 * dashboard cell values, dashboard alerts and nearby locations. The JSONObject constructor and
 * toJSONObject use the same keys, so output from one can be read back by the other. An unset
 * radius is NaN in memory and an absent key in JSON. Empty or missing lists become null. Each
 * alert's JSON records its runtime class so the constructor can rebuild that subclass by
 * reflection, falling back to the base DashboardAlert. Malformed JSON structure surfaces as an
 * unchecked RuntimeException.
 */
package net.obriro.android.api.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.DashboardAlert;
import net.obriro.sdk.model.DashboardCellValue;
import net.obriro.sdk.model.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBHomeScreenData {
    // JSON keys
    private static final String JSON_KEY_RADIUS = "radius";
    private static final String JSON_KEY_REVERSE_GEOCODED_LOCATION = "reverse_geocoded_location";
    private static final String JSON_KEY_DASHBOARD_CELL_VALUES = "dashboard_cell_values";
    private static final String JSON_KEY_ALERTS = "alerts";
    private static final String JSON_KEY_NEARBY_LOCATIONS = "nearby_locations";

    // key holding the concrete alert class name
    private static final String JSON_KEY_CLASS = "class";

    //
    // fields
    //

    private float mRadius;
    private String mReverseGeocodedLocation;
    /**
     * Null rather than empty when the JSON had no entries; individual slots may also be null when
     * the JSON held null there.
     */
    private DashboardCellValue[] mDashboardCellValues;
    private DashboardAlert[] mDashboardAlerts;
    private List<Location> mNearbyLocations;

    //
    // constructors
    //

    public CBHomeScreenData() {
        // NaN is the marker for "no radius"; toJSONObject turns it into an absent key.
        mRadius = Float.NaN;
        mReverseGeocodedLocation = null;
        mDashboardCellValues = null;
        mDashboardAlerts = null;
        mNearbyLocations = null;
    }

    public CBHomeScreenData(JSONObject jsonObject) {
        try {
            // optDouble yields NaN when the key is missing or not numeric, so an absent radius
            // comes back as NaN.
            mRadius = (float) jsonObject.optDouble(JSON_KEY_RADIUS, Double.NaN);

            // toJSONObject drops the key when the location is null, and the null fallback here
            // restores it as null.
            mReverseGeocodedLocation = jsonObject.optString(
                    JSON_KEY_REVERSE_GEOCODED_LOCATION, null);

            // dashboard cell values
            JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_DASHBOARD_CELL_VALUES);
            // A missing array and an empty array both leave the field null.
            int arrayLength = jsonArray != null ? jsonArray.length() : 0;
            if (arrayLength > 0) {
                mDashboardCellValues = new DashboardCellValue[arrayLength];

                for (int i = 0; i < arrayLength; ++i) {
                    // Null slots are kept at their positions, matching the null placeholders that
                    // toJSONObject writes.
                    if (jsonArray.isNull(i)) {
                        mDashboardCellValues[i] = null;
                    } else {
                        JSONObject json = jsonArray.getJSONObject(i);

                        // Rebuilt as the base SDK type, so a value that was a CBDashboardCellValue
                        // before export comes back as a plain DashboardCellValue.
                        DashboardCellValue cellValue = new DashboardCellValue(json);

                        mDashboardCellValues[i] = cellValue;
                    }
                }
            } else {
                mDashboardCellValues = null;
            }

            // dashboard alerts
            jsonArray = jsonObject.optJSONArray(JSON_KEY_ALERTS);
            arrayLength = jsonArray != null ? jsonArray.length() : 0;
            if (arrayLength > 0) {
                mDashboardAlerts = new DashboardAlert[arrayLength];

                for (int i = 0; i < arrayLength; ++i) {
                    // Unlike the cell values, a null or non-object alert entry is not tolerated:
                    // getJSONObject throws, and the outer catch rethrows it as a RuntimeException.
                    JSONObject json = jsonArray.getJSONObject(i);

                    DashboardAlert alert = null;

                    // recreate the concrete alert subclass if one was recorded
                    String className = json.optString(JSON_KEY_CLASS);
                    if (StringUtil.length(className) > 0) {
                        try {
                            // The recorded class must be a DashboardAlert subclass with a public
                            // constructor taking a JSONObject. CBDashboardAlert meets both, so an
                            // exported CBDashboardAlert comes back as one. An unknown class, a
                            // wrong type or a failing constructor is logged, and the code falls
                            // through to the base class.
                            alert = Class.forName(className)
                                    .asSubclass(DashboardAlert.class)
                                    .getConstructor(JSONObject.class)
                                    .newInstance(json);
                        } catch (Exception e) {
                            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                            alert = null;
                        }
                    }

                    // Without a recorded class, or after a reflection failure, the base
                    // DashboardAlert is built from the same JSON.
                    mDashboardAlerts[i] = (alert != null) ? alert : new DashboardAlert(json);
                }
            } else {
                mDashboardAlerts = null;
            }

            // nearby locations
            jsonArray = jsonObject.optJSONArray(JSON_KEY_NEARBY_LOCATIONS);
            arrayLength = jsonArray != null ? jsonArray.length() : 0;
            if (arrayLength > 0) {
                mNearbyLocations = new ArrayList<Location>(arrayLength);

                for (int i = 0; i < arrayLength; ++i) {
                    // Every entry must be a JSON object; a null entry makes getJSONObject throw.
                    Location location = new Location(jsonArray.getJSONObject(i));
                    mNearbyLocations.add(location);
                }
            } else {
                mNearbyLocations = null;
            }
        } catch (JSONException e) {
            // Checked JSON errors are wrapped so the constructor does not declare them; any bad
            // structure fails the whole parse.
            throw new RuntimeException(e);
        }
    }

    //
    // getters/setters
    //

    public final float getRadius() {
        return mRadius;
    }

    public final void setRadius(float radius) {
        mRadius = radius;
    }

    public final String getReverseGeocodedLocation() {
        return mReverseGeocodedLocation;
    }

    public final void setReverseGeocodedLocation(String reverseGeocodedLocation) {
        mReverseGeocodedLocation = reverseGeocodedLocation;
    }

    public final DashboardCellValue[] getDashboardCellValues() {
        return mDashboardCellValues;
    }

    public final void setDashboardCellValues(DashboardCellValue[] dashboardCellValues) {
        mDashboardCellValues = dashboardCellValues;
    }

    public final DashboardAlert[] getDashboardAlerts() {
        return mDashboardAlerts;
    }

    public final void setDashboardAlerts(DashboardAlert[] dashboardAlerts) {
        mDashboardAlerts = dashboardAlerts;
    }

    public final List<Location> getNearbyLocations() {
        return mNearbyLocations;
    }

    public final void setNearbyLocations(List<Location> nearbyLocations) {
        mNearbyLocations = nearbyLocations;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // org.json refuses NaN as a number, so an unset radius is put as null, which removes
            // the key instead of storing a value.
            json.put(JSON_KEY_RADIUS, Float.isNaN(mRadius) ? null : Float.valueOf(mRadius));
            json.put(JSON_KEY_REVERSE_GEOCODED_LOCATION, mReverseGeocodedLocation);

            // dashboard cell values
            int length = ArrayUtil.length(mDashboardCellValues);
            JSONArray jsonArray = null;
            if (length > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < length; ++i) {
                    DashboardCellValue dashboardCell = mDashboardCellValues[i];
                    if (dashboardCell != null) {
                        jsonArray.put(dashboardCell.toJSONObject());
                    } else {
                        // A null placeholder keeps later cells at their original indexes on
                        // re-read.
                        jsonArray.put(null);
                    }
                }
            }
            // When there are no cells, jsonArray is still null and put removes the key, so an
            // empty array also reads back as null.
            json.put(JSON_KEY_DASHBOARD_CELL_VALUES, jsonArray);

            // dashboard alerts
            length = ArrayUtil.length(mDashboardAlerts);
            jsonArray = null;
            if (length > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < length; ++i) {
                    DashboardAlert alert = mDashboardAlerts[i];
                    JSONObject alertJson = alert.toJSONObject();
                    // Records the concrete class so the JSON constructor can rebuild the same
                    // subclass by reflection.
                    alertJson.put(JSON_KEY_CLASS, alert.getClass().getName());
                    jsonArray.put(alertJson);
                }
            }
            json.put(JSON_KEY_ALERTS, jsonArray);

            // nearby locations
            length = mNearbyLocations != null ? mNearbyLocations.size() : 0;
            jsonArray = null;
            if (length > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < length; ++i) {
                    // Locations are exported in list order; the constructor reads them back in the
                    // same order.
                    jsonArray.put(mNearbyLocations.get(i).toJSONObject());
                }
            }
            json.put(JSON_KEY_NEARBY_LOCATIONS, jsonArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
