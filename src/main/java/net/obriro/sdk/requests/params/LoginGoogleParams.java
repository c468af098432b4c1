/*
 * Holds an authorization code, an optional email, a position and an account-creation flag, and
 * builds the JSONObject for a login request from them. Setters return this so they can be chained,
 * and toJSONObject is called once the fields are in place. Null strings and NaN coordinates count
 * as unset and are omitted from the JSON. The flag is always written, as "1" or "0".
 */
package net.obriro.sdk.requests.params;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class LoginGoogleParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mAuthorizationCode = null;
    private String mProvidedEmail = null;
    /**
     * Starts at NaN, the marker toJSONObject reads as no coordinate, so 0.0 remains a valid
     * position that is sent.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private boolean mAllowCreateAccount = false;

    //=============================================================================================
    // Constant
    //=============================================================================================

    private static final String JSON_KEY_AUTHORIZATION_CODE = "authorization_code";
    private static final String JSON_KEY_PROVIDED_EMAIL = "provided_email";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_ALLOW_CREATE_ACCOUNT = "allow_create_account";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    /**
     * Returns this, e.g. new LoginGoogleParams().setAuthorizationCode(c).setProvidedEmail(e).
     */
    public final LoginGoogleParams setAuthorizationCode(String value) {
        mAuthorizationCode = value;
        return this;
    }

    public final String getProvidedEmail() {
        return mProvidedEmail;
    }

    public final LoginGoogleParams setProvidedEmail(String value) {
        mProvidedEmail = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final LoginGoogleParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final LoginGoogleParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }

    public final boolean isAllowCreateAccount() {
        return mAllowCreateAccount;
    }

    /**
     * Returns nothing, unlike the other setters, so it cannot sit in the middle of a chain.
     */
    public final void setAllowCreateAccount(boolean value) {
        mAllowCreateAccount = value;
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public JSONObject toJSONObject() {
        // The try exists because org.json's put declares the checked JSONException; a failure is
        // passed on unchecked by rethrow.
        try {
            JSONObject json = new JSONObject();
            {
                // A null code or email is dropped by put rather than written as JSON null.
                json.put(JSON_KEY_AUTHORIZATION_CODE, mAuthorizationCode);
                json.put(JSON_KEY_PROVIDED_EMAIL, mProvidedEmail);
                // Written as a six-decimal string using Locale.US so a period is always the
                // separator; 51.5 gives "51.500000" and 0.1234567 gives "0.123457".
                json.put(JSON_KEY_LATITUDE, Double.isNaN(mLatitude) ? null : String.format(Locale.US, "%1$.6f", mLatitude));
                json.put(JSON_KEY_LONGITUDE, Double.isNaN(mLongitude) ? null : String.format(Locale.US, "%1$.6f", mLongitude));
                // Sent as the string "1" or "0" rather than a JSON boolean.
                json.put(JSON_KEY_ALLOW_CREATE_ACCOUNT, mAllowCreateAccount ? "1" : "0");
            }
            return json;
        } catch (Throwable cause) {
            // rethrow always throws; the throw keyword only lets the compiler see that this branch
            // ends.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // T is erased, so the cast never fails and the original throwable propagates with its own
        // type.
        throw (T) cause;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public LoginGoogleParams() {
    }
}
