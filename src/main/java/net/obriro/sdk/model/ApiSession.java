package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the authenticated session for an API client.
 */
public class ApiSession {

    /**
     * These keys are shared by the JSON constructor and toJSONObject, so a stored session reads
     * back with the same field values.
     */
    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_ACCESS_TOKEN = "access_token";
    private static final String JSON_KEY_TOKEN_TYPE = "token_type";
    private static final String JSON_KEY_EXPIRES_IN = "expires_in";

    private final long mTimestamp;
    private final String mAccessToken;
    private final String mTokenType;
    private final int mValidity;

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public ApiSession(final ApiSession other) {
        mTimestamp = other.mTimestamp;
        mAccessToken = other.mAccessToken;
        mTokenType = other.mTokenType;
        mValidity = other.mValidity;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public ApiSession(final JSONObject object) {
        // A missing timestamp counts the session as created now. A missing expires_in gives 0
        // seconds, so isValid turns false once the creation millisecond has passed.
        mTimestamp = object.optLong(JSON_KEY_TIMESTAMP, System.currentTimeMillis());
        mAccessToken = object.optString(JSON_KEY_ACCESS_TOKEN, null);
        mTokenType = object.optString(JSON_KEY_TOKEN_TYPE, null);
        mValidity = object.optInt(JSON_KEY_EXPIRES_IN, 0);
    }

    /**
     * Returns the access token.
     * 
     * @return access token
     */
    public final String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Returns the token type.
     * 
     * @return token type
     */
    public final String getTokenType() {
        return mTokenType;
    }

    /**
     * Returns the validity (in seconds) of this session since the time of its creation.
     * 
     * @return validity of this session (in seconds) since the time of its creation
     */
    public final int getValidity() {
        return mValidity;
    }

    /**
     * Flag indicating whether the current session is valid.
     * 
     * @return {@code true} if the current session is valid, {@code false} if not
     */
    public final boolean isValid() {
        // The timestamp is in milliseconds and validity in seconds. The cast to long before
        // multiplying keeps large validities from overflowing int. Example: timestamp 1,000,000
        // and validity 3600 give 4,600,000.
        final long valid = mTimestamp + (long) mValidity * 1000L;
        // The comparison is strict, so the session is already invalid at the exact expiry
        // millisecond.
        return valid > System.currentTimeMillis();
    }

    /**
     * Internal JSON-based converter.
     * 
     * @return JSON object built out of this class
     */
    public final JSONObject toJSONObject() {
        try {
            final JSONObject object = new JSONObject();
            // org.json removes a key whose value is null, so a null token or type is left out and
            // reads back as null.
            object.put(JSON_KEY_TIMESTAMP, mTimestamp);
            object.put(JSON_KEY_ACCESS_TOKEN, mAccessToken);
            object.put(JSON_KEY_TOKEN_TYPE, mTokenType);
            object.put(JSON_KEY_EXPIRES_IN, mValidity);
            return object;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Rethrows the given throwable as is, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception from put escape undeclared. This never
        // returns; the return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
