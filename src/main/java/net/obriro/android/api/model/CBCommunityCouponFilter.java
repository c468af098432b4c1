/*
 * Makes the SDK community coupon filter parcelable as a CBCouponFilter. It carries the same five
 * values as the category filter: id, name, icon URL, coupon count and deep link. It reads and
 * writes them in one fixed order and delegates its other constructors to the superclass.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CommunityCouponFilter;

import org.json.JSONObject;

public class CBCommunityCouponFilter extends CommunityCouponFilter implements Parcelable, CBCouponFilter {
    public static final Creator<CBCommunityCouponFilter> CREATOR = new Creator<CBCommunityCouponFilter>() {
        @Override
        public CBCommunityCouponFilter createFromParcel(Parcel parcel) {
            return new CBCommunityCouponFilter(parcel);
        }

        @Override
        public CBCommunityCouponFilter[] newArray(int i) {
            return new CBCommunityCouponFilter[i];
        }
    };

    public CBCommunityCouponFilter() {
        super();
    }

    public CBCommunityCouponFilter(CommunityCouponFilter couponFilter) {
        super(couponFilter);
    }

    public CBCommunityCouponFilter(JSONObject json) {
        super(json);
    }

    /**
     * The reads follow writeToParcel exactly: four strings around a single int coupon count.
     * Changing one side alone would misalign every later field.
     */
    public CBCommunityCouponFilter(Parcel parcel) {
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first. The constructor above reads it first, so this order must not change.
        dest.writeString(getId());
        
        dest.writeString(getName());
        dest.writeString(getIconUrl());
        dest.writeInt(getCouponCount());
        dest.writeString(getDeepLink());
    }
}
