/*
 * Makes the SDK category coupon filter parcelable so it can be used as a CBCouponFilter. The state
 * is five values: id, name, icon URL, coupon count and deep link. The Parcel constructor reads
 * them in the order writeToParcel writes them. The other constructors delegate to the superclass.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CategoryCouponFilter;

import org.json.JSONObject;

public class CBCategoryCouponFilter extends CategoryCouponFilter implements Parcelable, CBCouponFilter {
    public static final Creator<CBCategoryCouponFilter> CREATOR = new Creator<CBCategoryCouponFilter>() {
        @Override
        public CBCategoryCouponFilter createFromParcel(Parcel parcel) {
            return new CBCategoryCouponFilter(parcel);
        }

        @Override
        public CBCategoryCouponFilter[] newArray(int i) {
            return new CBCategoryCouponFilter[i];
        }
    };

    public CBCategoryCouponFilter() {
        super();
    }

    public CBCategoryCouponFilter(CategoryCouponFilter couponFilter) {
        super(couponFilter);
    }

    public CBCategoryCouponFilter(JSONObject json) {
        super(json);
    }

    /**
     * The read order must stay exactly in step with writeToParcel. The coupon count is the only
     * int, placed between the icon URL and the deep link.
     */
    public CBCategoryCouponFilter(Parcel parcel) {
        setId(parcel.readString());
        setName(parcel.readString());
        setIconUrl(parcel.readString());
        setCouponCount(parcel.readInt());
        setDeepLink(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each getter's value is written even when null, because writeString accepts null. This keeps
     * the five slots fixed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getId());
            dest.writeString(getName());
            dest.writeString(getIconUrl());
            dest.writeInt(getCouponCount());
            dest.writeString(getDeepLink());
    }
}
