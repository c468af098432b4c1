package net.obriro.sdk.requests.params;

/**
 * Password to re-check for the signed-in user. The email is not part of these params: the request
 * takes it from the current session.
 */
public class VerifyPasswordParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mPassword = null;
    /**
     * NaN stands for "not set".
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getPassword() {
        return mPassword;
    }

    public final VerifyPasswordParams setPassword(String value) {
        mPassword = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final VerifyPasswordParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final VerifyPasswordParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }
}
