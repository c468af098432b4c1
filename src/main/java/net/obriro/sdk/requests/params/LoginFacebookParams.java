/*
 * Holds a token, an optional email, a position and an account-creation flag, and turns them into
 * the JSONObject sent for a login request. Callers chain the setters and then call toJSONObject
 * once every field they need is set. Unset text fields stay null and unset coordinates stay NaN,
 * and both are left out of the JSON. The account-creation flag is always sent, as the string "1"
 * or "0".
 */
package net.obriro.sdk.requests.params;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class LoginFacebookParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mToken = null;
    private String mProvidedEmail = null;
    /**
     * NaN marks a coordinate as never set; toJSONObject checks for it and leaves the key out, so a
     * real 0.0 is still sent as a position.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private boolean mAllowCreateAccount = false;

    //=============================================================================================
    // Constant
    //=============================================================================================

    private static final String JSON_KEY_TOKEN = "token";
    private static final String JSON_KEY_PROVIDED_EMAIL = "provided_email";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_ALLOW_CREATE_ACCOUNT = "allow_create_account";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getToken() {
        return mToken;
    }

    /**
     * Returns this so calls chain, e.g. new LoginFacebookParams().setToken(t).setLatitude(45.5).
     */
    public final LoginFacebookParams setToken(String value) {
        mToken = value;
        return this;
    }

    public final String getProvidedEmail() {
        return mProvidedEmail;
    }

    public final LoginFacebookParams setProvidedEmail(String value) {
        mProvidedEmail = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final LoginFacebookParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final LoginFacebookParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }

    public final boolean isAllowCreateAccount() {
        return mAllowCreateAccount;
    }

    /**
     * Unlike the other setters this returns nothing, so it must come last in a chain or be called
     * on its own.
     */
    public final void setAllowCreateAccount(boolean value) {
        mAllowCreateAccount = value;
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public JSONObject toJSONObject() {
        // org.json's put declares the checked JSONException, so every put sits inside this try and
        // any failure leaves unchecked through rethrow.
        try {
            JSONObject json = new JSONObject();
            {
                // put with a null value leaves the key out rather than writing a JSON null, so an
                // unset token or email simply does not appear.
                json.put(JSON_KEY_TOKEN, mToken);
                json.put(JSON_KEY_PROVIDED_EMAIL, mProvidedEmail);
                // Coordinates go out as strings with six decimals, formatted with Locale.US so the
                // separator is a period whatever the device locale; for example 45.5 becomes
                // "45.500000" and -122.6765432 becomes "-122.676543".
                json.put(JSON_KEY_LATITUDE, Double.isNaN(mLatitude) ? null : String.format(Locale.US, "%1$.6f", mLatitude));
                json.put(JSON_KEY_LONGITUDE, Double.isNaN(mLongitude) ? null : String.format(Locale.US, "%1$.6f", mLongitude));
                // The flag is sent as the string "1" or "0", not as a JSON boolean.
                json.put(JSON_KEY_ALLOW_CREATE_ACCOUNT, mAllowCreateAccount ? "1" : "0");
            }
            return json;
        } catch (Throwable cause) {
            // rethrow never returns; the throw only tells the compiler this path ends, so no
            // return is needed after the catch.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable leaves with
        // its own type and stack trace.
        throw (T) cause;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public LoginFacebookParams() {
    }
}
