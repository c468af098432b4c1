/*
 * Holds one debug entry as a string key-value map plus an id, with "message" as the key the list
 * row shows. It can be built from a JSONObject and written back to one.
 */
package net.obriro.android.debug.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBDebugData {

    public static final String KEY_MESSAGE = "message";

    /**
     * Unset ids start at Integer.MIN_VALUE widened to long, which differs from the Long.MIN_VALUE
     * used by CBDebugApiRequestData.
     */
    private long mId = Integer.MIN_VALUE;

    private final Map<String, String> mData = new HashMap<>();

    public CBDebugData() {
        // no-op
    }

    public CBDebugData(JSONObject jsonObject) {
        this();
        Iterator<String> keyIterator = jsonObject.keys();
        String key;
        if (keyIterator != null) {
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                // Each value is stored as text through optString, with null as the fallback.
                mData.put(key, jsonObject.optString(key, null));
            }
        }
    }

    public final long getId() {
        return mId;
    }

    public final void setId(long id) {
        mId = id;
    }

    /**
     * Returns this so calls can be chained, such as new CBDebugData().setMessage(text).set(key,
     * value).
     */
    public final CBDebugData set(String key, String value) {
        mData.put(key, value);
        return this;
    }

    public final String get(String key) {
        return mData.get(key);
    }

    public final CBDebugData setMessage(String message) {
        return set(KEY_MESSAGE, message);
    }

    public final String getMessage() {
        return get(KEY_MESSAGE);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = mData.keySet();
        if (keys != null && keys.size() > 0) {
            try {
                for (String key : keys) {
                    // JSONObject.put with a null value removes the key, so entries set to null are
                    // absent from the result.
                    jsonObject.put(key, mData.get(key));
                }
            } catch (JSONException jsonEx) {
                // A failing put is only logged, so the caller receives the keys written before the
                // failure.
                jsonEx.printStackTrace();
            }
        }
        return jsonObject;
    }

}
