/*
 * Holds one redemption request (a list id, coupon and punchcard entries, device location and
 * device time) and converts it to and from org.json objects. Unset numeric fields hold sentinels
 * that the JSON constructor also uses as defaults and that toJSONObject checks so it can leave
 * those keys out. Missing or empty coupon and punchcard arrays are stored as null, so they are
 * dropped when written back. The copy constructor gives the copy its own arrays but shares their
 * elements.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class Redemption {

    private static final String JSON_KEY_LIST_ID = "list_id";

    private static final String JSON_KEY_COUPONS = "coupons";

    private static final String JSON_KEY_PUNCHCARDS = "punchcards";

    private static final String JSON_KEY_LATITUDE = "latitude";

    private static final String JSON_KEY_LONGITUDE = "longitude";

    private static final String JSON_KEY_HORIZONTAL_ACCURACY = "horizontal_accuracy";

    private static final String JSON_KEY_REDEEMED_DEVICE_DATETIME = "redeemed_device_datetime";

    private static final String JSON_KEY_REDEEMED_DEVICE_TZ_OFFSET = "redeemed_device_tz_offset";

    private String mListId;
    public final String getListId() { return mListId; }
    public final void setListId(String value) { mListId = value; }

    private CouponRedemption[] mCouponRedemptions;
    public final CouponRedemption[] getCouponRedemptions() { return mCouponRedemptions; }
    public final void setCouponRedemptions(CouponRedemption[] value) { mCouponRedemptions = value; }

    private PunchcardRedemption[] mPunchcardRedemptions;
    public final PunchcardRedemption[] getPunchcardRedemptions() { return mPunchcardRedemptions; }
    public final void setPunchcardRedemptions(PunchcardRedemption[] value) { mPunchcardRedemptions = value; }

    /**
     * Latitude, longitude and accuracy use NaN for unset, and toJSONObject leaves out any NaN
     * value, so NaN is never sent as a reading.
     */
    private double mLatitude;
    public final double getLatitude() { return mLatitude; }
    public final void setLatitude(double value) { mLatitude = value; }

    private double mLongitude;
    public final double getLongitude() { return mLongitude; }
    public final void setLongitude(double value) { mLongitude = value; }

    private float mAccuracy;
    public final float getAccuracy() { return mAccuracy; }
    public final void setAccuracy(float value) { mAccuracy = value; }

    /**
     * Long.MIN_VALUE marks an unset time, and the offset below uses Integer.MIN_VALUE the same
     * way; a real value equal to either sentinel is left out of the JSON.
     */
    private long mTimestamp;
    public final long getTimestamp() { return mTimestamp; }
    public final void setTimestamp(long value) { mTimestamp = value; }

    private int mTimezoneOffset;
    public final int getTimezoneOffset() { return mTimezoneOffset; }
    public final void setTimezoneOffset(int value) { mTimezoneOffset = value; }

    /**
     * Starts with no list id, null arrays and every numeric field at its sentinel, which is what
     * the JSON constructor yields for an empty object, except that parsing sets the list id to an
     * empty string.
     */
    public Redemption() {
        mListId = null;
        mCouponRedemptions = null;
        mPunchcardRedemptions = null;
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
        mAccuracy = Float.NaN;
        mTimestamp = Long.MIN_VALUE;
        mTimezoneOffset = Integer.MIN_VALUE;
    }

    /**
     * Copies into new arrays of the same length, so replacing a slot in the copy leaves the source
     * array alone, while the coupon and punchcard objects themselves are shared.
     */
    public Redemption(final Redemption other) {

        mListId = other.mListId;

        mCouponRedemptions = other.mCouponRedemptions != null
                ? new CouponRedemption[other.mCouponRedemptions.length]
                : null;
        if (mCouponRedemptions != null) {
            System.arraycopy(other.mCouponRedemptions, 0, mCouponRedemptions, 0, mCouponRedemptions.length);
        }

        mPunchcardRedemptions = other.mPunchcardRedemptions != null
                ? new PunchcardRedemption[other.mPunchcardRedemptions.length]
                : null;
        if (mPunchcardRedemptions != null) {
            System.arraycopy(other.mPunchcardRedemptions, 0, mPunchcardRedemptions, 0,
                    mPunchcardRedemptions.length);
        }

        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
        mAccuracy = other.mAccuracy;
        mTimestamp = other.mTimestamp;
        mTimezoneOffset = other.mTimezoneOffset;
    }

    @SneakyThrows
    public Redemption(final JSONObject json) {

        // optString without a default yields an empty string for a missing or JSON-null key, so
        // the parsed id is never null.
        mListId = json.optString(JSON_KEY_LIST_ID);

        final JSONArray jsonCoupons = json.optJSONArray(JSON_KEY_COUPONS);

        final int couponCount = jsonCoupons != null ? jsonCoupons.length() : 0;
        // An absent array and a zero-length one both leave the field null, so callers get null
        // rather than an empty array.
        if (couponCount > 0) {

            mCouponRedemptions = new CouponRedemption[couponCount];

            for (int i = 0; i < couponCount; ++i) {
                // An element that is not an object makes getJSONObject throw, and that aborts the
                // whole parse.
                mCouponRedemptions[i] = new CouponRedemption(jsonCoupons.getJSONObject(i));
            }
        } else {
            mCouponRedemptions = null;
        }

        final JSONArray jsonPunchcards = json.optJSONArray(JSON_KEY_PUNCHCARDS);

        final int punchcardCount = jsonPunchcards != null ? jsonPunchcards.length() : 0;
        if (punchcardCount > 0) {

            mPunchcardRedemptions = new PunchcardRedemption[punchcardCount];

            for (int i = 0; i < punchcardCount; ++i) {
                mPunchcardRedemptions[i] = new PunchcardRedemption(jsonPunchcards.getJSONObject(i));
            }
        } else {
            mPunchcardRedemptions = null;
        }

        mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
        // Read as a double and narrowed to float, so for example 12.3456789 becomes about
        // 12.345679; a missing or non-numeric value stays NaN.
        mAccuracy = (float) json.optDouble(JSON_KEY_HORIZONTAL_ACCURACY, Double.NaN);
        mTimestamp = json.optLong(JSON_KEY_REDEEMED_DEVICE_DATETIME, Long.MIN_VALUE);
        mTimezoneOffset = json.optInt(JSON_KEY_REDEEMED_DEVICE_TZ_OFFSET, Integer.MIN_VALUE);
    }

    @SneakyThrows
    public JSONObject toJSONObject() {

        final JSONObject json = new JSONObject();
        // put with a null value removes the key, so a null or empty id writes no list_id; for
        // example, parsing {} gives an empty string, and writing that back gives {}.
        json.put(JSON_KEY_LIST_ID, mListId != null && mListId.length() > 0 ? mListId : null);

        int i, count;

        count = mCouponRedemptions != null ? mCouponRedemptions.length : 0;
        if (count > 0) {

            final JSONArray array = new JSONArray();

            for (i = 0; i < count; ++i) {
                // Each element's own toJSONObject fills slot i, so a null element in the array
                // throws here.
                array.put(i, mCouponRedemptions[i].toJSONObject());
            }

            json.put(JSON_KEY_COUPONS, array);
        }

        count = mPunchcardRedemptions != null ? mPunchcardRedemptions.length : 0;
        if (count > 0) {

            final JSONArray array = new JSONArray();

            for (i = 0; i < count; ++i) {
                array.put(i, mPunchcardRedemptions[i].toJSONObject());
            }

            json.put(JSON_KEY_PUNCHCARDS, array);
        }

        // Sentinels are skipped so that the receiver sees an absent key; for example, a Redemption
        // with only coordinates set yields latitude and longitude but no accuracy, datetime or
        // offset.
        if (!Double.isNaN(mLatitude))
            json.put(JSON_KEY_LATITUDE, mLatitude);

        if (!Double.isNaN(mLongitude))
            json.put(JSON_KEY_LONGITUDE, mLongitude);

        if (!Float.isNaN(mAccuracy))
            json.put(JSON_KEY_HORIZONTAL_ACCURACY, mAccuracy);

        if (mTimestamp != Long.MIN_VALUE)
            json.put(JSON_KEY_REDEEMED_DEVICE_DATETIME, mTimestamp);

        if (mTimezoneOffset != Integer.MIN_VALUE)
            json.put(JSON_KEY_REDEEMED_DEVICE_TZ_OFFSET, mTimezoneOffset);

        return json;
    }
}
