/*
 * Holds a per-coupon setting, the coupon id plus a flag for whether a reminder was attempted. It
 * can be written to a Parcel or to JSON. The parcel form carries both values, but the JSON form
 * carries only the reminder flag.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBCouponConfig implements Parcelable {

    public static final Creator<CBCouponConfig> CREATOR = new Creator<CBCouponConfig>() {
        public CBCouponConfig createFromParcel(Parcel in) {
            return new CBCouponConfig(in);
        }

        public CBCouponConfig[] newArray(int size) {
            return new CBCouponConfig[size];
        }
    };

    private static final String JSON_KEY_REMINDER_ATTEMPTED = "reminder_attempted";

    private String mCouponId = null;
    private boolean mReminderAttempted = false;

    /**
     * Only the reminder flag is read from the JSON, defaulting to false, so the coupon id stays
     * null until setCouponId is called.
     */
    public CBCouponConfig(JSONObject jsonData) {
        mReminderAttempted = jsonData.optBoolean(JSON_KEY_REMINDER_ATTEMPTED, false);
    }

    public CBCouponConfig() {
    }

    /**
     * This constructor is private and is reached only through CREATOR. It reads the id and then
     * the flag byte, the same order writeToParcel uses.
     */
    private CBCouponConfig(Parcel in) {
        mCouponId = in.readString();
        mReminderAttempted = (in.readByte() != 0);
    }

    public String getCouponId() {
        return mCouponId;
    }

    public void setCouponId(String id) {
        mCouponId = id;
    }

    public boolean isReminderAttempted() {
        return mReminderAttempted;
    }

    public void setReminderAttempted(boolean attempted) {
        mReminderAttempted = attempted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCouponId);
        dest.writeByte((byte) (mReminderAttempted ? 1 : 0));
    }

    /**
     * Writes only the reminder flag, so the coupon id survives parceling but not a round trip
     * through toJSONObject and the JSON constructor. A JSONException is rethrown as an unchecked
     * exception.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_REMINDER_ATTEMPTED, mReminderAttempted);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
