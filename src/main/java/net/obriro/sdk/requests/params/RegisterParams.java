/*
 * Holds an email, a password, a nickname, an activation code and an optional position for a
 * register request. The setters return this so they can be chained. The class only stores the
 * values and has no serialization of its own.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class RegisterParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mEmail = null;
    private String mPassword = null;
    private String mNickname = null;
    /**
     * Null until set, like the other text fields; nothing here checks its content or format.
     */
    private String mActivationCode = null;
    /**
     * NaN marks the coordinate as not given, so 0.0 remains a real position.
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
     * Returns this, e.g. new RegisterParams().setEmail(e).setPassword(p).setNickname(n).
     */
    public final RegisterParams setEmail(String value) {
        mEmail = value;
        return this;
    }

    public final String getPassword() {
        return mPassword;
    }

    public final RegisterParams setPassword(String value) {
        mPassword = value;
        return this;
    }

    public final String getNickname() {
        return mNickname;
    }

    public final RegisterParams setNickname(String value) {
        mNickname = value;
        return this;
    }

    public final String getActivationCode() {
        return mActivationCode;
    }

    public final RegisterParams setActivationCode(String value) {
        mActivationCode = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final RegisterParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final RegisterParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }
}
