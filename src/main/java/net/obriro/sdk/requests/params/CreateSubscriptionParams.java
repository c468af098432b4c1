/*
 * Gathers a coordinate pair, a discount code, a card token and an affiliate e-mail confirmation
 * flag for a subscription request. Setters return this for chaining. The copy constructor clones
 * an existing set, so one instance can be varied without altering the other.
 */
package net.obriro.sdk.requests.params;

public class CreateSubscriptionParams {

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private String mDiscountCode = null;

    private String mCardToken = null;

    /**
     * A boxed Boolean, so it has three states: null when never set, or an explicit true or false.
     */
    private Boolean mAffiliateEmailRequestConfirmed = null;

    public CreateSubscriptionParams() {
    }

    /**
     * Copies every field; the strings and the Boolean are immutable, so the copy shares nothing
     * that can change. A null source throws NullPointerException.
     */
    public CreateSubscriptionParams(CreateSubscriptionParams source) {
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
        mDiscountCode = source.mDiscountCode;
        mCardToken = source.mCardToken;
        mAffiliateEmailRequestConfirmed = source.mAffiliateEmailRequestConfirmed;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final CreateSubscriptionParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final CreateSubscriptionParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final String getDiscountCode() {
        return mDiscountCode;
    }

    public final CreateSubscriptionParams setDiscountCode(String discountCode) {
        mDiscountCode = discountCode;
        return this;
    }

    public final String getCardToken() {
        return mCardToken;
    }

    public final CreateSubscriptionParams setCardToken(String cardToken) {
        mCardToken = cardToken;
        return this;
    }

    public final Boolean getAffiliateEmailRequestConfirmed() {
        return mAffiliateEmailRequestConfirmed;
    }

    public final CreateSubscriptionParams setAffiliateEmailRequestConfirmed(Boolean affiliateEmailRequestConfirmed) {
        mAffiliateEmailRequestConfirmed = affiliateEmailRequestConfirmed;
        return this;
    }
}
