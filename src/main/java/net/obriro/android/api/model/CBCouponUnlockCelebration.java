/*
 * Makes the SDK coupon-unlock celebration parcelable so it can be passed as a CBCelebration. It
 * holds seven values: four label strings, a title, a float for savings potential and an int for
 * coupons added. They are written and read in one fixed order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CouponUnlockCelebration;

import org.json.JSONObject;

/**
 * The coupon unlock celebration object.
 */
public final class CBCouponUnlockCelebration extends CouponUnlockCelebration implements CBCelebration {

    public static final Creator<CBCouponUnlockCelebration> CREATOR = new Creator<CBCouponUnlockCelebration>() {
        public CBCouponUnlockCelebration createFromParcel(Parcel in) {
            return new CBCouponUnlockCelebration(in);
        }

        public CBCouponUnlockCelebration[] newArray(int size) {
            return new CBCouponUnlockCelebration[size];
        }
    };

    public CBCouponUnlockCelebration() {
    }

    public CBCouponUnlockCelebration(JSONObject jsonData) {
        super(jsonData);
    }

    public CBCouponUnlockCelebration(CouponUnlockCelebration couponUnlockCelebration) {
        super(couponUnlockCelebration);
    }

    /**
     * This constructor is private and reached only through CREATOR. Reading a float or an int at
     * the wrong position would misread every value after it, so the order must match
     * writeToParcel.
     */
    private CBCouponUnlockCelebration(Parcel in) {
        setTitle(in.readString());
        setSubtitle(in.readString());
        setButtonLabel(in.readString());
        setSavingsPotentialLabel(in.readString());
        setSavingsPotential(in.readFloat());
        setCouponsAddedLabel(in.readString());
        setCouponsAdded(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getSubtitle());
        dest.writeString(getButtonLabel());
        dest.writeString(getSavingsPotentialLabel());
        dest.writeFloat(getSavingsPotential());
        dest.writeString(getCouponsAddedLabel());
        dest.writeInt(getCouponsAdded());
    }
}
