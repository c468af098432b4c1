/*
 * Adapts the SDK coupon-pack branding filter to the parcelable CBCouponFilter shape. It writes
 * five values to a Parcel and reads them back in the same order. The other constructors pass
 * straight to the SDK base class.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CouponPackBrandingCouponFilter;

import org.json.JSONObject;

public class CBCouponPackBrandingCouponFilter extends CouponPackBrandingCouponFilter implements CBCouponFilter {

    public static final Creator<CBCouponPackBrandingCouponFilter> CREATOR = new Creator<CBCouponPackBrandingCouponFilter>() {
        public CBCouponPackBrandingCouponFilter createFromParcel(Parcel in) {
            return new CBCouponPackBrandingCouponFilter(in);
        }

        public CBCouponPackBrandingCouponFilter[] newArray(int size) {
            return new CBCouponPackBrandingCouponFilter[size];
        }
    };

    public CBCouponPackBrandingCouponFilter() {
    }

    public CBCouponPackBrandingCouponFilter(JSONObject jsonData) {
        super(jsonData);
    }

    public CBCouponPackBrandingCouponFilter(CouponPackBrandingCouponFilter couponFilter) {
        super(couponFilter);
    }

    /**
     * Reads the id, name, icon URL, count as an int, and deep link. This order must stay identical
     * to writeToParcel.
     */
    public CBCouponPackBrandingCouponFilter(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        setIconUrl(in.readString());
        setCouponCount(in.readInt());
        setDeepLink(in.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The method is final, so a subclass cannot change the layout that the Parcel constructor
     * expects.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getIconUrl());
        dest.writeInt(getCouponCount());
        dest.writeString(getDeepLink());
    }
}
