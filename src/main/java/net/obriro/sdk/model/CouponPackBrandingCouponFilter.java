/*
 * Specialises CouponFilter for coupon pack branding. The JSON constructor reads the pack's ID,
 * name, icon URL, count and deep link into the base fields, and toJSONObject writes them back
 * under the same keys.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CouponPackBrandingCouponFilter extends CouponFilter {

    private static final String JSON_KEY_COUPON_PACK_BRANDING_ID = "coupon_pack_branding_id";
    private static final String JSON_KEY_COUPON_PACK_BRANDING_NAME = "coupon_pack_branding_name";
    /**
     * This icon key has no "branding" in it, unlike the ID and name keys.
     */
    private static final String JSON_KEY_COUPON_PACK_BRANDING_ICON_URL = "coupon_pack_icon_url";
    private static final String JSON_KEY_COUPON_COUNT = "coupon_count";

    /**
     * Leaves every field at the base defaults, which are null strings and a count of zero.
     */
    public CouponPackBrandingCouponFilter() {
    }

    public CouponPackBrandingCouponFilter(CouponPackBrandingCouponFilter other) {
        super(other);
    }

    public CouponPackBrandingCouponFilter(JSONObject jsonObject) {
        // A missing string key reads as null, and a missing or non-numeric count reads as 0,
        // matching the empty constructor's defaults.
        setId(jsonObject.optString(JSON_KEY_COUPON_PACK_BRANDING_ID, null));
        setName(jsonObject.optString(JSON_KEY_COUPON_PACK_BRANDING_NAME, null));
        setIconUrl(jsonObject.optString(JSON_KEY_COUPON_PACK_BRANDING_ICON_URL, null));
        setCouponCount(jsonObject.optInt(JSON_KEY_COUPON_COUNT, 0));
        setDeepLink(jsonObject.optString(CouponFilter.JSON_KEY_DEEP_LINK, null));
    }

    @Override
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_COUPON_PACK_BRANDING_ID, getId());
        jsonObject.put(JSON_KEY_COUPON_PACK_BRANDING_NAME, getName());
        jsonObject.put(JSON_KEY_COUPON_PACK_BRANDING_ICON_URL, getIconUrl());
        jsonObject.put(JSON_KEY_COUPON_COUNT, getCouponCount());
        jsonObject.put(CouponFilter.JSON_KEY_DEEP_LINK, getDeepLink());
        return jsonObject;
    }
}
