package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a share status request.
 */
public class GetShareStatusParams {

    private String mCouponId;

    public GetShareStatusParams() {
        super();

        mCouponId = null;
    }

    public final String getCouponId() {
        return mCouponId;
    }

    /**
     * Returns void, so this setter cannot be chained.
     */
    public final void setCouponId(String couponId) {
        mCouponId = couponId;
    }
}
