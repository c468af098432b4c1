/*
 * Adds an integer priority, 0 unless set, to the coupon model and carries it through every way the
 * model is built or saved: copying another coupon, JSON under the "priority" key, and a Parcel
 * after the superclass fields.
 */
package net.obriro.android.offline.model;

import android.os.Parcel;

import net.obriro.android.api.model.CBCoupon;
import net.obriro.sdk.model.Coupon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CBOfflineCoupon model class.
 *
 */
public abstract class CBOfflineCoupon extends CBCoupon {
    // Constants.

    private static final int DEFAULT_PRIORITY = 0;
    private static final String JSON_KEY_PRIORITY = "priority";

    private int mPriority;

    public CBOfflineCoupon() {
        super();

        mPriority = DEFAULT_PRIORITY;
    }

    public CBOfflineCoupon(Coupon coupon) {
        super(coupon);

        // A plain Coupon has no priority, so only another CBOfflineCoupon passes its value on; any
        // other source gets the default.
        CBOfflineCoupon offlineCoupon = (coupon instanceof CBOfflineCoupon) ? (CBOfflineCoupon) coupon : null;

        if (offlineCoupon == null) {
            mPriority = DEFAULT_PRIORITY;
        }
        else {
            mPriority = offlineCoupon.getPriority();
        }
    }

    public CBOfflineCoupon(JSONObject couponJSON) {
        super(couponJSON);

        mPriority = couponJSON.optInt(JSON_KEY_PRIORITY, DEFAULT_PRIORITY);
    }

    public CBOfflineCoupon(Parcel parcel) {
        super(parcel);

        // Read after super(parcel) because writeToParcel writes the priority after the superclass
        // fields; the two orders must stay matched.
        mPriority = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mPriority);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject couponJSON = super.toJSONObject();

        try {
            couponJSON.put(JSON_KEY_PRIORITY, mPriority);
        }
        catch (JSONException e) {
            // The checked exception declared by put is rethrown unchecked so toJSONObject adds no
            // throws clause.
            throw new RuntimeException(e);
        }

        return couponJSON;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
