/*
 * Makes the SDK dynamic-coupon redemption location Parcelable. It writes the location id, latitude
 * and longitude as doubles, the code type as its value string, the code, and the start and end
 * dates as longs. The public Parcel constructor reads them in that order. The code type is sent as
 * its value field, or null when unset, and is turned back into the enum with
 * RedemptionCodeType.findByValue.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.DynamicCouponRedemptionLocation;
import net.obriro.sdk.model.RedemptionCodeType;

import org.json.JSONObject;

public class CBDynamicCouponRedemptionLocation extends DynamicCouponRedemptionLocation
        implements Parcelable {

    //
    // constructors
    //

    public CBDynamicCouponRedemptionLocation() {
        super();
    }

    public CBDynamicCouponRedemptionLocation(DynamicCouponRedemptionLocation location) {
        super(location);
    }

    public CBDynamicCouponRedemptionLocation(JSONObject jsonObject) {
        super(jsonObject);
    }

    public CBDynamicCouponRedemptionLocation(Parcel in) {
        setLocationId(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // The enum is not written directly; its value string is written and then looked up here.
        setRedemptionCodeType(RedemptionCodeType.findByValue(in.readString()));
        setRedemptionCode(in.readString());
        // The start and end dates travel as raw long values, so no time-zone or format conversion
        // happens in either direction.
        setStartDate(in.readLong());
        setEndDate(in.readLong());
    }

    //
    // implements Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLocationId());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // Guards against an unset code type, which is written as null instead of reading value
        // from a null reference.
        dest.writeString(getRedemptionCodeType() != null ? getRedemptionCodeType().value : null);
        dest.writeString(getRedemptionCode());
        dest.writeLong(getStartDate());
        dest.writeLong(getEndDate());
    }

    public static final Parcelable.Creator<CBDynamicCouponRedemptionLocation> CREATOR =
			new Parcelable.Creator<CBDynamicCouponRedemptionLocation>() {
		public CBDynamicCouponRedemptionLocation createFromParcel(Parcel in) {
			return new CBDynamicCouponRedemptionLocation(in);
		}

		public CBDynamicCouponRedemptionLocation[] newArray(int size) {
			return new CBDynamicCouponRedemptionLocation[size];
		}
	};
}
