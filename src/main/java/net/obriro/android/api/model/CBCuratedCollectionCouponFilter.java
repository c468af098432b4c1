/*
 * Adapts the SDK curated-collection coupon filter to the parcelable CBCouponFilter shape. The
 * parcel holds the id, name, icon URL, count and deep link, written and read in one order. JSON
 * and copy construction pass to the SDK base class.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CuratedCollectionCouponFilter;

import org.json.JSONObject;

public class CBCuratedCollectionCouponFilter extends CuratedCollectionCouponFilter implements CBCouponFilter {

    public static final Creator<CBCuratedCollectionCouponFilter> CREATOR = new Creator<CBCuratedCollectionCouponFilter>() {
        public CBCuratedCollectionCouponFilter createFromParcel(Parcel in) {
            return new CBCuratedCollectionCouponFilter(in);
        }

        public CBCuratedCollectionCouponFilter[] newArray(int size) {
            return new CBCuratedCollectionCouponFilter[size];
        }
    };

    public CBCuratedCollectionCouponFilter() {
    }

    public CBCuratedCollectionCouponFilter(JSONObject jsonData) {
        super(jsonData);
    }

    public CBCuratedCollectionCouponFilter(CuratedCollectionCouponFilter couponFilter) {
        super(couponFilter);
    }

    /**
     * Reads four strings and one int in exactly the order writeToParcel writes them. The count is
     * the only int in the sequence.
     */
    public CBCuratedCollectionCouponFilter(Parcel in) {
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
     * The method is final, so subclasses cannot change the parcel layout that CREATOR's
     * constructor relies on.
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
