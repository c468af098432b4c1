/*
 * Holds a market's name, its total and nationwide coupon counts, and an array of category filters;
 * an instance can be built empty, as a copy or from JSON. The copy constructor makes a new
 * CategoryCouponFilter for each element and turns a zero-length array into null. The JSON
 * constructor likewise stores an absent or empty "categories" array as null.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

public class FullAccessLoad {
    
    private static final String JSON_KEY_MARKET_NAME                            = "market_name";
    private static final String JSON_KEY_TOTAL_COUPON_COUNT                     = "total_coupon_count";
    private static final String JSON_KEY_NATIONWIDE_COUPON_COUND                = "nationwide_coupon_count";
    private static final String JSON_KEY_CATEGORIES                              = "categories";
    
    private String mMarketName;
    private int mTotalCouponCount;
    private int mNationWideCouponCount;
    private CategoryCouponFilter[] mCategories;

    public FullAccessLoad() {
        mMarketName = null;
        // Integer.MIN_VALUE marks a count that has not been set; the JSON constructor instead
        // reads a missing count key as 0.
        mTotalCouponCount = Integer.MIN_VALUE;
        mNationWideCouponCount = Integer.MIN_VALUE;
        mCategories = null;
    }
    
    public FullAccessLoad(FullAccessLoad copy) {
        mMarketName = copy.mMarketName;
        mTotalCouponCount = copy.mTotalCouponCount;
        mNationWideCouponCount = copy.mNationWideCouponCount;

        int count = (copy.mCategories != null) ? copy.mCategories.length : 0;
        if (count > 0) {
            mCategories = new CategoryCouponFilter[count];
            for (int i = 0; i < count; ++i) {
                // Reads through getCategories, which returns the same copy.mCategories array whose
                // length was checked above.
                mCategories[i] = new CategoryCouponFilter(copy.getCategories()[i]);
            }
        } else {
            mCategories = null;
        }
    }
    
    /**
     * SneakyThrows lets the exception from getJSONObject escape undeclared when a categories
     * element is not a JSON object.
     */
    @SneakyThrows
    public FullAccessLoad(final JSONObject source) {
        // optString and optInt without fallbacks return a non-null string and 0 for missing keys.
        mMarketName = source.optString(JSON_KEY_MARKET_NAME);
        mTotalCouponCount = source.optInt(JSON_KEY_TOTAL_COUPON_COUNT);
        mNationWideCouponCount = source.optInt(JSON_KEY_NATIONWIDE_COUPON_COUND);
        JSONArray array = source.optJSONArray(JSON_KEY_CATEGORIES);
        final int count = (array != null) ? array.length() : 0;
        if (count > 0) {
            mCategories = new CategoryCouponFilter[count];
            for (int i = 0; i < count; ++i) {
                mCategories[i] = new CategoryCouponFilter(array.getJSONObject(i));
            }
        } else {
            mCategories = null;
        }
    }
    
    public final String getMarketName() {
        return mMarketName;
    }
    
    public final void setMarketName(String marketName) {
        mMarketName = marketName;
    }
    
    public final int getTotalCouponCount() {
        return mTotalCouponCount;
    }
    
    public final void setTotalCouponCount(int count) {
        mTotalCouponCount = count;
    }
    
    public final int getNationWideCouponCount() {
        return mNationWideCouponCount;
    }
    
    public final void setNationWideCouponCount(int count) {
        mNationWideCouponCount = count;
    }
    
    /**
     * Returns the internal array rather than a copy, and the setter stores the given array as it
     * is.
     */
    public final CategoryCouponFilter[] getCategories() {
        return mCategories;
    }
    
    public final void setCategories(CategoryCouponFilter[] categories) {
        mCategories = categories;
    }
}
