/*
 * Holds one piece of content, made of an id, a name and a body, read from JSON or copied from
 * another instance.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class StaticContent {
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_CONTENT = "content";

    private String mId = null;
    private String mName = null;
    private String mContent = null;

    public StaticContent() {}

    /**
     * Strings are immutable, so copying the references is enough for an independent copy.
     */
    public StaticContent(StaticContent other) {
        mId = other.mId;
        mName = other.mName;
        mContent = other.mContent;
    }

    public StaticContent(JSONObject json) {
        // Passing null as the fallback makes a missing key give null instead of an empty string.
        mId = json.optString(JSON_KEY_ID, null);
        mName = json.optString(JSON_KEY_NAME, null);
        mContent = json.optString(JSON_KEY_CONTENT, null);
    }

    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }

    public final String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = name;
    }

    public final String getContent() {
        return mContent;
    }

    public final void setContent(String content) {
        mContent = content;
    }
}
