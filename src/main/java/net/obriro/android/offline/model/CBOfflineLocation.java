/*
 * Adds an integer priority, 0 unless set, to the location model and keeps it through copy
 * construction, copy(), JSON under the "priority" key and Parcel form, always after the superclass
 * data.
 */
package net.obriro.android.offline.model;

import android.os.Parcel;

import net.obriro.android.api.model.CBLocation;
import net.obriro.sdk.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CBOfflineLocation model class.
 *
 */
public abstract class CBOfflineLocation extends CBLocation {
    // Constants.

    private static final int DEFAULT_PRIORITY = 0;
    private static final String JSON_KEY_PRIORITY = "priority";

    private int mPriority;

    public CBOfflineLocation() {
        super();

        mPriority = DEFAULT_PRIORITY;
    }

    public CBOfflineLocation(Location location) {
        super(location);

        // Only a CBOfflineLocation source brings its priority; a plain Location yields the default
        // of 0.
        CBOfflineLocation offlineLocation = (location instanceof CBOfflineLocation) ? (CBOfflineLocation) location : null;

        if (offlineLocation == null) {
            mPriority = DEFAULT_PRIORITY;
        }
        else {
            mPriority = offlineLocation.getPriority();
        }
    }

    public CBOfflineLocation(JSONObject locationJSON) {
        super(locationJSON);

        mPriority = locationJSON.optInt(JSON_KEY_PRIORITY, DEFAULT_PRIORITY);
    }

    public CBOfflineLocation(Parcel parcel) {
        super(parcel);

        // Must be read after the superclass fields, mirroring the write order in writeToParcel.
        mPriority = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mPriority);
    }

    @Override
    public void copy(Location location) {
        super.copy(location);

        // Unlike the copy constructor, a source that is not a CBOfflineLocation leaves the current
        // priority as it was instead of resetting it to 0.
        if (location instanceof CBOfflineLocation) {
            mPriority = ((CBOfflineLocation) location).mPriority;
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject locationJSON = super.toJSONObject();

        try {
            locationJSON.put(JSON_KEY_PRIORITY, mPriority);
        }
        catch (JSONException e) {
            // Rethrows the declared JSONException unchecked so the override keeps the superclass
            // signature.
            throw new RuntimeException(e);
        }

        return locationJSON;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
