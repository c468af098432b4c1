/*
 * Collects the credentials, optional profile data, position and account-creation flag for an Apple
 * login request, and turns them into a JSONObject for sending. Every setter except
 * setAllowCreateAccount returns this for chaining. toJSONObject reads the fields when it is
 * called, so call it after all setters. Values left unset, as null or NaN, are left out of the
 * object, while the account flag is always written.
 */
package net.obriro.sdk.requests.params;

import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Container class representing the fields for an Apple login request.
 */
public class LoginAppleParams {

    /**
     * These are the key names toJSONObject writes; renaming one changes the produced JSON.
     */
    private static final String JSON_KEY_AUTHORIZATION_CODE = "authorization_code";
    private static final String JSON_KEY_IDENTITY_TOKEN = "identity_token";
    private static final String JSON_KEY_USER = "user";
    private static final String JSON_KEY_PROVIDED_EMAIL = "provided_email";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_ALLOW_CREATE_ACCOUNT = "allow_create_account";

    private String mAuthorizationCode;
    private String mIdentityToken;
    /**
     * Must hold JSON object text, because toJSONObject parses it with new JSONObject.
     */
    private String mUser;
    private String mProvidedEmail;
    private double mLatitude;
    private double mLongitude;
    /**
     * Primitive, so it has no unset state and defaults to false.
     */
    private boolean mAllowCreateAccount;

    public LoginAppleParams() {
        super();

        mAuthorizationCode = null;
        mIdentityToken = null;
        mUser = null;
        mProvidedEmail = null;
        // toJSONObject checks for these NaN values to decide whether to omit latitude and
        // longitude.
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
        mAllowCreateAccount = false;
    }

    public final String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    public final LoginAppleParams setAuthorizationCode(String authorizationCode) {
        mAuthorizationCode = authorizationCode;
        return this;
    }

    public final String getIdentityToken() {
        return mIdentityToken;
    }

    public final LoginAppleParams setIdentityToken(String identityToken) {
        mIdentityToken = identityToken;
        return this;
    }

    public final String getUser() {
        return mUser;
    }

    public final LoginAppleParams setUser(String user) {
        mUser = user;
        return this;
    }

    public final String getProvidedEmail() {
        return mProvidedEmail;
    }

    public final LoginAppleParams setProvidedEmail(String providedEmail) {
        mProvidedEmail = providedEmail;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final LoginAppleParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final LoginAppleParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final boolean isAllowCreateAccount() {
        return mAllowCreateAccount;
    }

    /**
     * Returns void, so it cannot sit inside a chain of the other setters.
     */
    public final void setAllowCreateAccount(boolean allowCreateAccount) {
        mAllowCreateAccount = allowCreateAccount;
    }

    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        // Putting a null value leaves the optional key out of the object.

        obj.put(JSON_KEY_AUTHORIZATION_CODE, mAuthorizationCode);
        obj.put(JSON_KEY_IDENTITY_TOKEN, mIdentityToken);
        // A non-empty mUser is parsed into a nested object, so it must be valid JSON object text
        // or the call throws. A null or empty mUser leaves the user key out.
        obj.put(JSON_KEY_USER, (mUser != null && mUser.length() > 0) ? new JSONObject(mUser)
                                                                     : null);
        obj.put(JSON_KEY_PROVIDED_EMAIL, mProvidedEmail);
        // Coordinates are sent as strings with six decimals, formatted in Locale.US so the
        // separator is always a dot. For example, 52.5 becomes "52.500000" and -0.1234567 becomes
        // "-0.123457"; NaN omits the key.
        obj.put(JSON_KEY_LATITUDE, (!Double.isNaN(mLatitude))
                ? String.format(Locale.US, "%1$.6f", mLatitude)
                : null);
        obj.put(JSON_KEY_LONGITUDE, (!Double.isNaN(mLongitude))
                ? String.format(Locale.US, "%1$.6f", mLongitude)
                : null);
        // Unlike the optional keys, this key is always present, as the string "1" or "0" rather
        // than a JSON boolean.
        obj.put(JSON_KEY_ALLOW_CREATE_ACCOUNT, (mAllowCreateAccount) ? "1" : "0");
        return obj;
    }
}
