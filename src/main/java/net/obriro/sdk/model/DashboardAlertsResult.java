/*
 * Holds a list of dashboard alerts together with a rotate-cycle count, and converts it to and from
 * JSON. It also has a copy constructor that builds a new DashboardAlert for each element. An
 * absent or empty "items" array is stored as a null array, and a null array is written with no
 * "items" key, so parsing and serializing agree on the empty case.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardAlertsResult {

    private static final String JSON_KEY_ROTATE_CYCLES                          = "rotate_cycles";
    private static final String JSON_KEY_ITEMS                                  = "items";

    private int mRotateCycles;
    private DashboardAlert[] mAlerts;

    
    public DashboardAlertsResult() {
        mRotateCycles = 0;
        mAlerts = null;
    }
    
    /**
     * Copies each element through DashboardAlert's copy constructor. A zero-length source array
     * becomes null rather than an empty array.
     */
    public DashboardAlertsResult(DashboardAlertsResult copy) {
        mRotateCycles = copy.mRotateCycles;

        int count = (copy.mAlerts != null) ? copy.mAlerts.length : 0;
        if (count > 0) {
            mAlerts = new DashboardAlert[count];
            for (int i = 0; i < count; ++i) {
                mAlerts[i] = new DashboardAlert(copy.mAlerts[i]);
            }
        } else {
            mAlerts = null;
        }
    }
    
    /**
     * SneakyThrows lets a JSONException from getJSONObject, raised when an item is not an object,
     * escape without a throws clause. A missing rotate_cycles key reads as 0.
     */
    @SneakyThrows
    public DashboardAlertsResult(final JSONObject source) {
        mRotateCycles = source.optInt(JSON_KEY_ROTATE_CYCLES, 0);
        
        JSONArray array = source.optJSONArray(JSON_KEY_ITEMS);
        final int count = (array != null) ? array.length() : 0;
        if (count > 0) {
            mAlerts = new DashboardAlert[count];
            for (int i = 0; i < count; ++i) {
                mAlerts[i] = new DashboardAlert(array.getJSONObject(i));
            }
        } else {
            mAlerts = null;
        }
    }
    
    public final int getRotateCycles() {
        return mRotateCycles;
    }
    
    public final void setRotateCycles(int cycles) {
        mRotateCycles = cycles;
    }
    
    /**
     * Returns the internal array itself, so changes to its elements show in this object.
     */
    public final DashboardAlert[] getAlerts() {
        return mAlerts;
    }
    
    public final void setAlerts(DashboardAlert[] alerts) {
        mAlerts = alerts;
    }
    
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        result.put(JSON_KEY_ROTATE_CYCLES, mRotateCycles);
        JSONArray array = null;
        final int count = (mAlerts != null) ? mAlerts.length : 0;
        if (count > 0) {
            array = new JSONArray();
            for (DashboardAlert alert : mAlerts) {
                array.put(alert.toJSONObject());
            }
        }
        // org.json's put drops the key when the value is null, so with no alerts the output holds
        // rotate_cycles only.
        result.put(JSON_KEY_ITEMS, array);
        return result;
    }
}
