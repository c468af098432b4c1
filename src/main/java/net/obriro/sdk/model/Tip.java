/*
 * Holds a tip made of an id, an icon URL, a message and a target, read from JSON, copied, or
 * written back to JSON. Parsing turns each missing key into an empty string. Serialization writes
 * each field under the same key it was read from.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class Tip {
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_ICON_URL = "icon_url";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_TARGET = "target";

    private String mId = null;
    private String mIconUrl = null;
    private String mMessage = null;
    private String mTarget = null;

    public Tip() {}

    public Tip(Tip other) {
        mId = other.mId;
        mIconUrl = other.mIconUrl;
        mMessage = other.mMessage;
        mTarget = other.mTarget;
    }

    public Tip(JSONObject json) {
        // optString with no fallback gives "" for a missing key, so all four fields are non-null
        // after this constructor runs.
        mId = json.optString(JSON_KEY_ID);
        mIconUrl = json.optString(JSON_KEY_ICON_URL);
        mMessage = json.optString(JSON_KEY_MESSAGE);
        mTarget = json.optString(JSON_KEY_TARGET);
    }

    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }

    public final String getIconUrl() {
        return mIconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public final String getMessage() {
        return mMessage;
    }

    public final void setMessage(String message) {
        mMessage = message;
    }

    public final String getTarget() {
        return mTarget;
    }

    public final void setTarget(String target) {
        mTarget = target;
    }

    @SneakyThrows
    public JSONObject toJSONObject()
    {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a Tip made with the no-argument constructor
        // and not filled in serializes to an empty object, while a parsed Tip writes all four
        // keys.
        json.put(JSON_KEY_ID, mId);
        json.put(JSON_KEY_ICON_URL, mIconUrl);
        json.put(JSON_KEY_MESSAGE, mMessage);
        json.put(JSON_KEY_TARGET, mTarget);
        return json;
    }

}
