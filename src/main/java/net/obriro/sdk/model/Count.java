/*
 * Pairs a type string with an int value and maps the pair to and from a JSONObject under "type"
 * and "value".
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class Count {

    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_VALUE = "value";

    private String mType;
    private int mValue;

    public Count() {
        mType = null;
        mValue = 0;
    }

    public Count(Count other) {
        mType = other.mType;
        mValue = other.mValue;
    }

    public Count(JSONObject jsonObject) {
        mType = jsonObject.optString(JSON_KEY_TYPE);
        // A missing or non-numeric "value" yields 0, and a missing "type" yields an empty string
        // rather than null.
        mValue = jsonObject.optInt(JSON_KEY_VALUE);
    }

    public final String getType() {
        return mType;
    }

    public final void setType(String type) {
        mType = type;
    }

    public final int getValue() {
        return mValue;
    }

    public final void setValue(int value) {
        mValue = value;
    }

    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // A null type is left out of the output, because JSONObject.put with a null value drops
        // the key.
        jsonObject.put(JSON_KEY_TYPE, mType);
        jsonObject.put(JSON_KEY_VALUE, mValue);
        return jsonObject;
    }
}
