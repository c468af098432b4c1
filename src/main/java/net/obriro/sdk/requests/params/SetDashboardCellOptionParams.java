/*
 * Holds a position, a coordinate pair, a radius and a DashboardCellOption, and turns them into a
 * JSONObject with the cell nested under its own key. Each scalar starts at a marker value,
 * Integer.MIN_VALUE for the position and NaN for the coordinates and radius. toJSONObject leaves
 * out any key that still holds its marker. Setters return this, so callers chain them and then
 * call toJSONObject.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.DashboardCellOption;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class SetDashboardCellOptionParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private int mPosition = Integer.MIN_VALUE;
    /**
     * Unlike the login params, these coordinates are sent as JSON numbers, not as formatted
     * strings.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private float mRadius = Float.NaN;
    private DashboardCellOption mCellOption = null;

    //=============================================================================================
    // Constants
    //=============================================================================================

    private static final String JSON_KEY_POSITION = "position";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_RADIUS = "radius";
    private static final String JSON_KEY_CELL = "cell";

    /**
     * These two keys belong to the nested cell object, not to the top level.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_PARAMETERS = "parameters";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final int getPosition() {
        return mPosition;
    }

    public final SetDashboardCellOptionParams setPosition(int value) {
        mPosition = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final SetDashboardCellOptionParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final SetDashboardCellOptionParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final SetDashboardCellOptionParams setRadius(float value) {
        mRadius = value;
        return this;
    }

    public final DashboardCellOption getCellOption() {
        return mCellOption;
    }

    public final SetDashboardCellOptionParams setCellOption(DashboardCellOption value) {
        mCellOption = value;
        return this;
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public JSONObject toJSONObject() {
        // The puts sit in a try because org.json declares the checked JSONException; failures
        // leave unchecked through rethrow.
        try {
            JSONObject json = new JSONObject();
            {
                // Integer.MIN_VALUE means unset: the ternary yields a null Integer and put with
                // null leaves the key out, while a position of 0 is still sent as 0.
                json.put(JSON_KEY_POSITION, mPosition == Integer.MIN_VALUE ? null : mPosition);
                // Example: with latitude 45.5 and longitude and radius never set, only
                // "latitude":45.5 of the three is written.
                json.put(JSON_KEY_LATITUDE, Double.isNaN(mLatitude) ? null : mLatitude);
                json.put(JSON_KEY_LONGITUDE, Double.isNaN(mLongitude) ? null : mLongitude);
                json.put(JSON_KEY_RADIUS, Float.isNaN(mRadius) ? null : mRadius);
                // Without a cell option the cell key is left out entirely.
                if (mCellOption != null) {
                    JSONObject cell = new JSONObject();
                    {
                        int cellId = mCellOption.getId();
                        // The same MIN_VALUE marker applies to the option's id, so an unset id
                        // drops only the id key inside cell; id 7 with position 2 gives
                        // {"position":2,"cell":{"id":7,"parameters":...}}.
                        cell.put(JSON_KEY_ID, cellId == Integer.MIN_VALUE ? null : cellId);
                        // The parameters value is put exactly as the option returns it, with no
                        // conversion.
                        cell.put(JSON_KEY_PARAMETERS, mCellOption.getParameters());
                    }
                    json.put(JSON_KEY_CELL, cell);
                }
            }
            return json;
        } catch (Throwable cause) {
            // rethrow never returns; the throw only lets the compiler see that this branch ends.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // The erased cast cannot fail, so the caught throwable keeps its own type.
        throw (T) cause;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public SetDashboardCellOptionParams() {
    }
}
