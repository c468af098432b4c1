/*
 * Holds an affiliate code and a promoter code for a promoter details request, both null until set.
 */
package net.obriro.sdk.requests.params;

/**
 * Container class representing the fields for a promoter details request.
 */
public class GetPromoterDetailsParams {

    private String mAffiliateCode;
    private String mPromoterCode;

    public GetPromoterDetailsParams() {
        super();

        mAffiliateCode = null;
        mPromoterCode = null;
    }

    public final String getAffiliateCode() {
        return mAffiliateCode;
    }

    /**
     * These setters return void, unlike the chaining setters of the other params classes, so they
     * cannot be chained.
     */
    public final void setAffiliateCode(String affiliateCode) {
        mAffiliateCode = affiliateCode;
    }

    public final String getPromoterCode() {
        return mPromoterCode;
    }

    public final void setPromoterCode(String promoterCode) {
        mPromoterCode = promoterCode;
    }
}
