package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the Cognito session for an API client.
 */
public class CognitoSession {

    private static final String JSON_KEY_IDENTITY_ID = "identity_id";
    private static final String JSON_KEY_SYNC_TOKEN = "cognito_sync_token";
    private static final String JSON_KEY_TTL = "ttl";

    /**
     * All fields are final, so a session cannot change after construction.
     */
    private final String mIdentityId;
    private final String mToken;
    private final int mTtl;

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public CognitoSession(final CognitoSession other) {
        mIdentityId = other.mIdentityId;
        mToken = other.mToken;
        mTtl = other.mTtl;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public CognitoSession(final JSONObject object) {
        // A missing identity or token gives null. A missing or non-numeric ttl gives 0.
        mIdentityId = object.optString(JSON_KEY_IDENTITY_ID, null);
        mToken = object.optString(JSON_KEY_SYNC_TOKEN, null);
        mTtl = object.optInt(JSON_KEY_TTL, 0);
    }

    /**
     * Returns the identity ID associated with this Cognito session.
     * 
     * @return identity ID associated with this Cognito session
     */
    public final String getIdentityId() {
        return mIdentityId;
    }

    /**
     * Returns the Cognito session token.
     * 
     * @return Cognito session token
     */
    public final String getToken() {
        return mToken;
    }

    /**
     * Internal JSON-based converter.
     * 
     * @return JSON object built out of this class
     */
    public final JSONObject toJSONObject() {
        try {
            final JSONObject object = new JSONObject();
            // A null identity or token removes its key, so it reads back as null. The ttl is
            // always written.
            object.put(JSON_KEY_IDENTITY_ID, mIdentityId);
            object.put(JSON_KEY_SYNC_TOKEN, mToken);
            object.put(JSON_KEY_TTL, mTtl);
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
        // Lets a checked exception from put propagate unchecked. This never returns normally.
        throw (T) thrown;
    }

}
