/*
 * Collects free-form key/value pairs for an event, with one key optionally marked as primary, and
 * exports them as a string map or a JSON object. put normalizes values before storing them, while
 * the JSON constructor copies the parsed values unchanged.
 */
package net.obriro.android.log.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBUnstructuredEventData implements CBEventData {

    /**
     * Public and mutable; entries added here directly skip the normalization that put applies.
     */
    public final Map<String, Object> mDataMap = new HashMap<String, Object>();

    public String mPrimaryDataKey;

    public CBUnstructuredEventData() {
    }

    public CBUnstructuredEventData(JSONObject json) {

        if (json != null && json.length() > 0) {
            Iterator<String> keys = json.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    mDataMap.put(key, json.get(key));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stores JSONObject and JSONArray values as they are and every other value as its
     * String.valueOf text, with null becoming ""; so put("count", 3) stores "3" and put("note",
     * null) stores "". An existing key is overwritten.
     */
    public CBUnstructuredEventData put(String key, Object value) {

        if (value != null) {
            // JSONObject and JSONArray objects will be placed directly in the properties map
            // We store the string representation of all other objects
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                value = String.valueOf(value);
            }
        } else {
            value = "";
        }

        mDataMap.put(key, value);
        return this;
    }

    public CBUnstructuredEventData setPrimaryDataKey(String primaryDataKey) {
        this.mPrimaryDataKey = primaryDataKey;
        return this;
    }

    public final String getPrimaryDataKey() {
        return mPrimaryDataKey;
    }

    /**
     * Returns null both when no primary key is set and when that key has no entry.
     */
    public final Object getPrimaryDataValue() {
        return mPrimaryDataKey != null ? mDataMap.get(mPrimaryDataKey) : null;
    }

    /**
     * Calls toString on each value, so a nested JSONObject becomes its JSON text; every stored
     * value must therefore be non-null. Returns null for an empty map.
     */
    @Override
    public Map<String, String> toPropertiesMap() {

        Map<String, String> map = new HashMap<String, String>();

        for (Map.Entry<String, Object> item : mDataMap.entrySet()) {
            map.put(item.getKey(), item.getValue().toString());
        }

        return map.size() > 0 ? map : null;
    }

    @Override
    public final JSONObject toJSONObject() {
        return new JSONObject(mDataMap);
    }

    public final int length() {
        return mDataMap != null ? mDataMap.size() : 0;
    }
}
