/*
 * Gives the punchcard model an integer priority, 0 unless set, and carries it through copy
 * construction, JSON under the "priority" key and Parcel form after the superclass data; the
 * getter and setter are its only other access.
 */
package net.obriro.android.offline.model;

import android.os.Parcel;

import net.obriro.android.api.model.CBPunchcard;
import net.obriro.sdk.model.Punchcard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CBOfflinePunchcard model class.
 *
 */
public abstract class CBOfflinePunchcard extends CBPunchcard {
    // Constants.

    private static final int DEFAULT_PRIORITY = 0;
    private static final String JSON_KEY_PRIORITY = "priority";

    private int mPriority;

    public CBOfflinePunchcard() {
        super();

        mPriority = DEFAULT_PRIORITY;
    }

    public CBOfflinePunchcard(Punchcard punchcard) {
        super(punchcard);

        // A source that is itself a CBOfflinePunchcard keeps its priority; for example a plain
        // Punchcard source gives 0.
        CBOfflinePunchcard offlinePunchcard = (punchcard instanceof CBOfflinePunchcard) ? (CBOfflinePunchcard) punchcard : null;

        if (offlinePunchcard == null) {
            mPriority = DEFAULT_PRIORITY;
        }
        else {
            mPriority = offlinePunchcard.getPriority();
        }
    }

    public CBOfflinePunchcard(JSONObject punchcardJSON) {
        super(punchcardJSON);

        // optInt falls back to 0 when the key is missing or its value cannot be read as an int.
        mPriority = punchcardJSON.optInt(JSON_KEY_PRIORITY, DEFAULT_PRIORITY);
    }

    public CBOfflinePunchcard(Parcel parcel) {
        super(parcel);

        // Read after the superclass fields to match the order in which writeToParcel writes them.
        mPriority = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mPriority);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject punchcardJSON = super.toJSONObject();

        try {
            punchcardJSON.put(JSON_KEY_PRIORITY, mPriority);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return punchcardJSON;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
