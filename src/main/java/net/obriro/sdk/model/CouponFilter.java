/*
 * Abstract base for a coupon filter that holds an ID, name, icon URL, coupon count and deep link.
 * Subclasses choose the JSON key names, fill the fields through the setters and implement
 * toJSONObject.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public abstract class CouponFilter {

    /**
     * Protected and shared, so every subclass uses the same key for the deep link.
     */
    protected static final String JSON_KEY_DEEP_LINK = "deeplink";

    private String mId;
    private String mName;
    private String mIconUrl;
    private int mCouponCount;
    private String mDeepLink;

    public CouponFilter() {
        mId = null;
        mName = null;
        mIconUrl = null;
        mCouponCount = 0;
        mDeepLink = null;
    }

    /**
     * Copies each field value, and the strings are shared by reference.
     */
    public CouponFilter(CouponFilter other) {
        mId = other.mId;
        mName = other.mName;
        mIconUrl = other.mIconUrl;
        mCouponCount = other.mCouponCount;
        mDeepLink = other.mDeepLink;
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

    public final String getIconUrl() {
        return mIconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public final int getCouponCount() {
        return mCouponCount;
    }

    public final void setCouponCount(int couponCount) {
        mCouponCount = couponCount;
    }

    public final String getDeepLink() {
        return mDeepLink;
    }

    public final void setDeepLink(String deepLink) {
        mDeepLink = deepLink;
    }

    /**
     * Each subclass picks its own key names, so the base class cannot build the JSON itself.
     */
    public abstract JSONObject toJSONObject();
}
