/*
 * Holds the ids of the coupons to fetch; the array is stored and returned as given, not copied.
 */
package net.obriro.sdk.requests.params;

public class GetCouponsParams {

    private String[] mCouponIds = null;

    public final String[] getCouponIds() {
        return mCouponIds;
    }

    public final GetCouponsParams setCouponIds(String[] couponIds) {
        mCouponIds = couponIds;
        return this;
    }
}
