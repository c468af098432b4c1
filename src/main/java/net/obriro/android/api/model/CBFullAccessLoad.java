/*
 * Makes the SDK full-access load Parcelable: market name, total and nationwide coupon counts, then
 * the category filters. The filters are sent as a length followed, only when that length is
 * positive, by a Parcelable array. writeToParcel wraps any filter that is not already Parcelable
 * in CBCategoryCouponFilter. The Parcel constructor reads the length, then the array, and casts
 * each element back to CategoryCouponFilter. An empty category array survives a round trip only as
 * null.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.FullAccessLoad;

import org.json.JSONObject;

public final class CBFullAccessLoad
        extends FullAccessLoad
        implements Parcelable {

    //
    // constructors
    //

    public CBFullAccessLoad() {
        super();
    }

    public CBFullAccessLoad(FullAccessLoad fullAccessLoad) {
        super(fullAccessLoad);
    }

    public CBFullAccessLoad(JSONObject jsonObject) {
        super(jsonObject);
    }

    public CBFullAccessLoad(Parcel in) {
        setMarketName(in.readString());
        setTotalCouponCount(in.readInt());
        setNationWideCouponCount(in.readInt());

        // The length decides whether an array follows; it must be read before the array, just as
        // it was written first. Example: zero categories writes 0 and no array, so
        // setCategories(null) runs on the reading side.
        final int length = in.readInt();
        if (length > 0) {
            CategoryCouponFilter[] categories = new CategoryCouponFilter[length];
            // The elements are casts of whatever writeToParcel stored, which are Parcelable
            // filters.
            Parcelable[] filters = in.readParcelableArray(getClass().getClassLoader());
            for(int i = 0; i < length; i++) {
                categories[i] = (CategoryCouponFilter) filters[i];
            }
            setCategories(categories);
        } else {
            setCategories(null);
        }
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
        dest.writeString(getMarketName());
        dest.writeInt(getTotalCouponCount());
        dest.writeInt(getNationWideCouponCount());

        final CategoryCouponFilter[] categories = getCategories();
        // A null array and an empty array both give 0, so both are written the same way.
        final int length = categories != null ? categories.length : 0;

        dest.writeInt(length);
        if (length > 0) {
            Parcelable[] filters = new Parcelable[length];
            for (int i = 0; i < length; i++) {
                CategoryCouponFilter category = categories[i];
                // Elements that are already Parcelable are written as they are; the rest are
                // copied into CBCategoryCouponFilter so writeParcelableArray can store them.
                filters[i] = (category instanceof Parcelable)
                        ? (Parcelable) category
                        : new CBCategoryCouponFilter(category);
            }
            dest.writeParcelableArray(filters, flags);
        }
    }

    public static final Parcelable.Creator<CBFullAccessLoad> CREATOR=new Parcelable.Creator<CBFullAccessLoad>() {
        @Override
        public CBFullAccessLoad createFromParcel(Parcel source) {
            return new CBFullAccessLoad(source);
        }

        @Override
        public CBFullAccessLoad[] newArray(int size) {
            return new CBFullAccessLoad[size];
        }
    };
}
