/*
 * Holds a user's nickname and email as event data, created empty, from a JSON object or from a
 * UserDetails, and exports them as a display-keyed string map or a JSON object.
 */
package net.obriro.android.log.event;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.model.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBEventDataUser implements CBEventData {

    private static final String JSON_KEY_NICKNAME = "nickname";
    private static final String JSON_KEY_EMAIL = "email";

    public static final String PROPERTY_NICKNAME = "Nickname";
    public static final String PROPERTY_EMAIL = "Email";

    private String mNickname;
    private String mEmail;

    public CBEventDataUser() {
        mNickname = null;
        mEmail = null;
    }

    /**
     * optString without a fallback gives an empty string for a missing key, so fields read here
     * are never null, unlike those set by the other constructors.
     */
    public CBEventDataUser(JSONObject json) {
        this.mNickname = json.optString(JSON_KEY_NICKNAME);
        this.mEmail = json.optString(JSON_KEY_EMAIL);
    }

    public CBEventDataUser(UserDetails userDetails) {
        this.mNickname = userDetails.getNickname();
        this.mEmail = userDetails.getEmail();
    }

    /**
     * @return the nickname
     */
    public final String getNickname() {
        return mNickname;
    }

    /**
     * @param nickname the nickname to set
     */
    public final CBEventDataUser setNickname(String nickname) {
        this.mNickname = nickname;
        return this;
    }

    /**
     * @return the email
     */
    public final String getEmail() {
        return mEmail;
    }

    /**
     * @param email the email to set
     */
    public final CBEventDataUser setEmail(String email) {
        this.mEmail = email;
        return this;
    }

    /**
     * Skips null fields and returns null rather than an empty map when both are null; empty
     * strings are still included.
     */
    @Override
    public final Map<String, String> toPropertiesMap() {

        Map<String, String> map = new HashMap<String, String>();

        if (mNickname != null) {
            map.put(PROPERTY_NICKNAME, mNickname);
        }
        if (mEmail != null) {
            map.put(PROPERTY_EMAIL, mEmail);
        }

        return map.size() > 0 ? map : null;
    }

    /**
     * A null field is passed to put, which removes the key, so it is absent from the JSON rather
     * than written as null.
     */
    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_NICKNAME, mNickname);
            json.put(JSON_KEY_EMAIL, mEmail);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
