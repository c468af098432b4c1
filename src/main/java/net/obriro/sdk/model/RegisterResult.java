/*
 * Holds the result of a registration response: a user session built from the whole response
 * object, plus an optional celebration. The no-argument constructor leaves both null.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class RegisterResult {

    private static final String JSON_KEY_CELEBRATION = "celebration";

    private UserSession mUserSession;
    public final UserSession getUserSession() { return mUserSession; }
    public final void setUserSession(UserSession value) { mUserSession = value; }

    private Celebration mCelebration;
    public final Celebration getCelebration() { return mCelebration; }
    public final void setCelebration(Celebration value) { mCelebration = value; }

    public RegisterResult() {

        mUserSession = null;
        mCelebration = null;
    }

    public RegisterResult(final JSONObject json) throws ReflectiveOperationException {

        // Parse UserSession
        //
        mUserSession = new UserSession(json);

        // Parse Celebration
        //
        final JSONObject celebrationJson = json.optJSONObject(JSON_KEY_CELEBRATION);
        // An absent, non-object or empty celebration value leaves mCelebration null; only a
        // non-empty object reaches Celebration.fromJSONObject.
        if (celebrationJson != null && celebrationJson.length() > 0) {
            mCelebration = Celebration.fromJSONObject(celebrationJson);
        }
    }
}
