/*
 * Holds an activation code and the coordinates sent with it, set through chained setters or copied
 * from another instance.
 */
package net.obriro.sdk.requests.params;

public class ConsumeActivationCodeParams {

    private String mCode = null;

    /**
     * NaN marks a coordinate not yet set; NaN compares unequal even to itself, so test it with
     * Double.isNaN rather than ==.
     */
    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    public ConsumeActivationCodeParams() {
    }

    /**
     * Copies all three fields, so the new object can be changed without touching the source; a
     * null source throws NullPointerException.
     */
    public ConsumeActivationCodeParams(ConsumeActivationCodeParams source) {
        mCode = source.mCode;
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
    }

    public final String getCode() {
        return mCode;
    }

    public final ConsumeActivationCodeParams setCode(String code) {
        mCode = code;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final ConsumeActivationCodeParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final ConsumeActivationCodeParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }
}
