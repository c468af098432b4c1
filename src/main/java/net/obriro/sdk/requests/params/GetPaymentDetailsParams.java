/*
 * Holds a position and an optional discount code for a payment details request as a chainable
 * value object, with NaN marking an unset coordinate and null an absent code.
 */
package net.obriro.sdk.requests.params;

/**
 * Container class representing the fields for a payment details request.
 */
public class GetPaymentDetailsParams {

    private double mLatitude;
    private double mLongitude;
    private String mDiscountCode;

    /**
     * Coordinates start as NaN rather than Java's 0.0 default, because 0.0 is a valid latitude and
     * longitude.
     */
    public GetPaymentDetailsParams() {
        super();

        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
        mDiscountCode = null;
    }

    /**
     * Copies field by field from params, which must not be null. The fields are primitives and a
     * String, so the copy does not change when the source is later modified.
     */
    public GetPaymentDetailsParams(GetPaymentDetailsParams params) {
        super();

        mLatitude = params.mLatitude;
        mLongitude = params.mLongitude;
        mDiscountCode = params.mDiscountCode;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetPaymentDetailsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetPaymentDetailsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final String getDiscountCode() {
        return mDiscountCode;
    }

    public final GetPaymentDetailsParams setDiscountCode(String discountCode) {
        mDiscountCode = discountCode;
        return this;
    }
}
