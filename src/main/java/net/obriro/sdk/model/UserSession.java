/*
 * Represents a login session: a token, the time it was issued and how long it lasts, plus the
 * user's details. Only the user details can change after construction. Listeners registered on the
 * session are told the old and new details each time they are set. isValid compares issue time
 * plus lifetime against the current clock.
 */
package net.obriro.sdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class UserSession {
    /**
     * Called from setUserDetails on the thread that set the new details.
     */
    public interface Listener {
        void onUserDetailsChanged(UserDetails oldUserDetails, UserDetails newUserDetails);
    }

    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_LOGIN_TOKEN = "login_token";
    private static final String JSON_KEY_TTL = "ttl";
    private static final String JSON_KEY_USER_DETAILS = "user_details";

    /**
     * Every access to this list is synchronized on the list itself, so listeners can be added and
     * removed from any thread.
     */
    private final List<Listener> mListeners = new ArrayList<>();

    private final long mTimestamp;
    private final String mLoginToken;
    private final long mTtl;
    private UserDetails mUserDetails;

    /**
     * Shares the same UserDetails object; the copy starts with no listeners.
     */
    public UserSession(UserSession other) {
        mTimestamp = other.mTimestamp;
        mLoginToken = other.mLoginToken;
        mTtl = other.mTtl;
        mUserDetails = other.mUserDetails;
    }

    public UserSession(JSONObject json) {
        // A missing timestamp counts as issued now, and with the default TTL of 0 such a session
        // is already invalid.
        mTimestamp = json.optLong(JSON_KEY_TIMESTAMP, System.currentTimeMillis());
        mLoginToken = json.optString(JSON_KEY_LOGIN_TOKEN, null);
        mTtl = json.optLong(JSON_KEY_TTL, 0L);
        JSONObject jsonUserDetails = json.optJSONObject(JSON_KEY_USER_DETAILS);
        mUserDetails = jsonUserDetails != null ? new UserDetails(jsonUserDetails) : null;
    }

    public final void addListener(Listener listener) {
        // Null listeners are ignored, and a listener already in the list is not added a second
        // time.
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public final void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public final String getLoginToken() {
        return mLoginToken;
    }

    public final long getTTL() {
        return mTtl;
    }

    public final UserDetails getUserDetails() {
        return mUserDetails;
    }

    public final void setUserDetails(UserDetails value) {
        // The old value is kept so each listener gets both the old and new details. Listeners are
        // called even if the new value is the same as the old.
        UserDetails prev = mUserDetails;
        mUserDetails = value;
        List<Listener> listeners;
        synchronized (mListeners) {
            // Listeners are called on a snapshot taken under the lock, outside the lock, so a
            // listener can add or remove listeners without a ConcurrentModificationException.
            listeners = new ArrayList<>(mListeners);
        }
        for (Listener listener : listeners) {
            listener.onUserDetailsChanged(prev, mUserDetails);
        }
    }

    public final String getUserId() {
        // The email address is used as the user id; with no details there is no id.
        return mUserDetails != null ? mUserDetails.getEmail() : null;
    }

    // The TTL is in seconds, the timestamp in milliseconds.
    public final boolean isValid() {
        // For example, timestamp 1000000 and ttl 60 give 1060000, so the session stays valid until
        // the clock reaches 1060000 ms.
        return mTimestamp + (mTtl * 1000L) > System.currentTimeMillis();
    }

    @SneakyThrows
    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_TIMESTAMP, mTimestamp);
        json.put(JSON_KEY_LOGIN_TOKEN, mLoginToken);
        json.put(JSON_KEY_TTL, mTtl);
        // Null details make org.json leave out the "user_details" key, which the JSON constructor
        // then reads back as null.
        json.put(JSON_KEY_USER_DETAILS, mUserDetails != null ? mUserDetails.toJSONObject() : null);
        return json;
    }
}
