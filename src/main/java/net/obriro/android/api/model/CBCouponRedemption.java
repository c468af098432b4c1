/*
 * Carries the data for a coupon redemption through an Android Parcel. The data is six string
 * values: redeemable id, location id, online flag, code shown, online URL and online code. They
 * are written and read in the same fixed order, and the copy and JSON constructors defer to the
 * SDK base class.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CouponRedemption;

import org.json.JSONObject;

/**
 * The data object containing the information
 * to redeem a coupon
 */
public final class CBCouponRedemption extends CouponRedemption implements Parcelable {

    //
    //  Public static data
    //

    public static final Creator<CBCouponRedemption> CREATOR = new Creator<CBCouponRedemption>() {
        public CBCouponRedemption createFromParcel(Parcel in) {
            return new CBCouponRedemption(in);
        }

        public CBCouponRedemption[] newArray(int size) {
            return new CBCouponRedemption[size];
        }
    };


    //
    //  Constructors
    //

    public CBCouponRedemption() {
    }

    public CBCouponRedemption(CouponRedemption couponRedemption) {
        super(couponRedemption);
    }

    public CBCouponRedemption(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * This constructor is private and is used only by CREATOR. The online flag is a string on both
     * the write side and the read side, so it crosses the parcel unchanged, null included.
     */
    private CBCouponRedemption(Parcel in) {
        setRedeemableId(in.readString());
        setLocationId(in.readString());
        setIsOnline(in.readString());
        setCodeShown(in.readString());
        setOnlineRedemptionUrl(in.readString());
        setOnlineRedemptionCode(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getRedeemableId());
        dest.writeString(getLocationId());
        dest.writeString(isOnline());
        dest.writeString(getCodeShown());
        dest.writeString(getOnlineRedemptionUrl());
        dest.writeString(getOnlineRedemptionCode());
    }
}
