/*
 * Holds one key/value string pair. It converts the pair to and from a JSONObject, using the keys
 * "key" and "value".
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class Configuration {

    private static final String JSON_KEY_KEY = "key";
    private static final String JSON_KEY_VALUE = "value";

    private String mKey;
    private String mValue;

    public Configuration() {
        mKey = null;
        mValue = null;
    }

    public Configuration(Configuration other) {
        mKey = other.mKey;
        mValue = other.mValue;
    }

    public Configuration(JSONObject jsonObject) {
        // optString without a fallback gives an empty string, not null, for a missing key. A
        // parsed Configuration therefore never holds null.
        mKey = jsonObject.optString(JSON_KEY_KEY);
        mValue = jsonObject.optString(JSON_KEY_VALUE);
    }

    public final String getKey() {
        return mKey;
    }

    public final void setKey(String key) {
        mKey = key;
    }

    public final String getValue() {
        return mValue;
    }

    public final void setValue(String value) {
        mValue = value;
    }

    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_KEY, mKey);
        jsonObject.put(JSON_KEY_VALUE, mValue);
        return jsonObject;
    }
}
