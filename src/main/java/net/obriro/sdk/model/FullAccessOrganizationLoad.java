/*
 * Holds one organization's id, name and logo together with its coupons; an instance can be built
 * empty, as a copy or from JSON whose keys carry an "organization_" prefix. Coupons are copied one
 * by one through Coupon's copy constructor. Both the copy path and the JSON path store an empty or
 * absent list as null.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

public class FullAccessOrganizationLoad {

    private static final String JSON_KEY_ORGANIZATION_ID                        = "organization_id";
    private static final String JSON_KEY_ORGANIZATION_NAME                      = "organization_name";
    private static final String JSON_KEY_ORGANIZATION_LOGO                      = "organization_logo";
    private static final String JSON_KEY_COUPONS                                = "coupons";
    
    private String mId;
    private String mName;
    private String mLogo;
    private Coupon[] mCoupons;
    
    public FullAccessOrganizationLoad() {
        mId = null;
        mName = null;
        mLogo = null;
        mCoupons = null;
    }
    
    public FullAccessOrganizationLoad(FullAccessOrganizationLoad copy) {
        mId = copy.mId;
        mName = copy.mName;
        mLogo = copy.mLogo;

        // A null or zero-length source array leaves the copy with null, so callers see null rather
        // than an empty array.
        int count = (copy.mCoupons != null) ? copy.mCoupons.length : 0;
        if (count > 0) {
            mCoupons = new Coupon[count];
            for (int i = 0; i < count; ++i) {
                mCoupons[i] = new Coupon(copy.mCoupons[i]);
            }
        } else {
            mCoupons = null;
        }
    }
    
    /**
     * SneakyThrows lets the exception from getJSONObject escape undeclared when a coupons element
     * is not a JSON object. The three strings use optString without a fallback, so missing keys do
     * not produce null.
     */
    @SneakyThrows
    public FullAccessOrganizationLoad(final JSONObject source) {
        mId = source.optString(JSON_KEY_ORGANIZATION_ID);
        mName = source.optString(JSON_KEY_ORGANIZATION_NAME);
        mLogo = source.optString(JSON_KEY_ORGANIZATION_LOGO);
        JSONArray array = source.optJSONArray(JSON_KEY_COUPONS);
        final int count = (array != null) ? array.length() : 0;
        if (count > 0) {
            mCoupons = new Coupon[count];
            for (int i = 0; i < count; ++i) {
                mCoupons[i] = new Coupon(array.getJSONObject(i));
            }
        } else {
            mCoupons = null;
        }
    }
    
    public final String getId() {
        return mId;
    }
    
    public final void setId(String id) {
        mId = id;
    }
    
    public final String getName() {
        return mName;
    }
    
    public final void setName(String name) {
        mName = name;
    }
    
    public final String getLogo() {
        return mLogo;
    }
    
    public final void setLogo(String logo) {
        mLogo = logo;
    }
    
    /**
     * Returns the internal array; neither this getter nor setCoupons makes a defensive copy.
     */
    public final Coupon[] getCoupons() {
        return mCoupons;
    }
    
    public final void setCoupons(Coupon[] coupons) {
        mCoupons = coupons;
    }
}
