/*
 * Holds an email, a password and an optional position for a login request, with chainable setters
 * and no serialization of its own.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class LoginParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mEmail = null;
    private String mPassword = null;
    /**
     * Starts at NaN, the value the JSON-building classes in this package treat as a missing
     * coordinate, so a real 0.0 stays distinguishable from one never set.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getEmail() {
        return mEmail;
    }

    /**
     * Each setter returns this, so a request can be built in one expression such as new
     * LoginParams().setEmail(e).setPassword(p).
     */
    public final LoginParams setEmail(String value) {
        mEmail = value;
        return this;
    }

    public final String getPassword() {
        return mPassword;
    }

    public final LoginParams setPassword(String value) {
        mPassword = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final LoginParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final LoginParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }
}
