/*
 * Holds the affiliate code whose details are requested; it is null until set, and the setter
 * returns this for chaining.
 */
package net.obriro.sdk.requests.params;

public class GetAffiliateDetailsParams {

    private String mAffiliateCode = null;

    public final String getAffiliateCode() {
        return mAffiliateCode;
    }

    public final GetAffiliateDetailsParams setAffiliateCode(String affiliateCode) {
        mAffiliateCode = affiliateCode;
        return this;
    }
}
