/*
 * Adapts an SDK coupon redemption location so it can be parceled or built from Cognito location
 * data. The parcel holds the location id, latitude, longitude, the code type's value string, and
 * the code. The Parcel constructor reads them back in that order and turns the type string back
 * into a RedemptionCodeType. CBCoupon wraps its non-parcelable locations in this class before
 * writing them.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.sdk.model.CouponRedemptionLocation;
import net.obriro.sdk.model.RedemptionCodeType;

import org.json.JSONObject;

public final class CBCouponRedemptionLocation extends CouponRedemptionLocation implements Parcelable {

    public static final Creator<CBCouponRedemptionLocation> CREATOR = new Creator<CBCouponRedemptionLocation>() {
        public CBCouponRedemptionLocation createFromParcel(Parcel in) {
            return new CBCouponRedemptionLocation(in);
        }

        public CBCouponRedemptionLocation[] newArray(int size) {
            return new CBCouponRedemptionLocation[size];
        }
    };

    public CBCouponRedemptionLocation() {
    }

    public CBCouponRedemptionLocation(JSONObject jsonData) {
        super(jsonData);
    }

    public CBCouponRedemptionLocation(CouponRedemptionLocation couponRedemptionLocation) {
        super(couponRedemptionLocation);
    }

    /**
     * Reads the same sequence that writeToParcel writes. The code type arrives as its value string
     * and is looked up with RedemptionCodeType.findByValue.
     */
    public CBCouponRedemptionLocation(Parcel in) {
        setLocationId(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRedemptionCodeType(RedemptionCodeType.findByValue(in.readString()));
        setRedemptionCode(in.readString());
    }

    /**
     * Copies the id, coordinates and code from the Cognito data. It converts the code type string
     * with findByValue, the same lookup the Parcel constructor uses.
     */
    public CBCouponRedemptionLocation(CBCognitoCouponLocationData cognitoData) {
        setLocationId(cognitoData.getLocationId());
        setLatitude(cognitoData.getLatitude());
        setLongitude(cognitoData.getLongitude());
        setRedemptionCode(cognitoData.getRedemptionCode());
        setRedemptionCodeType(RedemptionCodeType.findByValue(cognitoData.getRedemptionCodeType()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLocationId());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // A null code type is written as a null string. Otherwise the enum's value field is
        // written, so that findByValue can resolve it on read.
        dest.writeString(getRedemptionCodeType() != null? getRedemptionCodeType().value : null);
        dest.writeString(getRedemptionCode());
    }
}
