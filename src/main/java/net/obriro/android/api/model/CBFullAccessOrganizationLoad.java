/*
 * Makes the SDK full-access organization load Parcelable: id, name, logo, then its coupons. The
 * coupons follow the same scheme as CBFullAccessLoad: a count, then a Parcelable array only when
 * the count is positive. Any coupon that is not already Parcelable is wrapped in CBCoupon before
 * writing. The Parcel constructor reads the count, then the array, and casts each element back to
 * Coupon. Zero coupons, whether the source array was null or empty, come back as null.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.FullAccessOrganizationLoad;

import org.json.JSONObject;

public final class CBFullAccessOrganizationLoad
        extends FullAccessOrganizationLoad
        implements Parcelable {

    //
    // constructors
    //

    public CBFullAccessOrganizationLoad() {
        super();
    }

    public CBFullAccessOrganizationLoad(FullAccessOrganizationLoad organizationLoad) {
        super(organizationLoad);
    }

    public CBFullAccessOrganizationLoad(JSONObject jsonObject) {
        super(jsonObject);
    }

    public CBFullAccessOrganizationLoad(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        setLogo(in.readString());

        // The count is written before the array and must be read first, because no array follows a
        // count of 0.
        final int length = in.readInt();
        if (length > 0) {
            Coupon[] coupons = new Coupon[length];
            // The elements are read with this class's loader and then cast to Coupon; they are the
            // Parcelable objects that writeToParcel stored.
            Parcelable[] filters = in.readParcelableArray(getClass().getClassLoader());
            for(int i = 0; i < length; i++) {
                coupons[i] = (Coupon) filters[i];
            }
            setCoupons(coupons);
        } else {
            setCoupons(null);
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
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getLogo());

        final Coupon[] coupons = getCoupons();
        // A null coupon array is treated as length 0, so nothing but the count is written for it.
        final int length = coupons != null ? coupons.length : 0;

        dest.writeInt(length);
        if (length > 0) {
            Parcelable[] filters = new Parcelable[length];
            for (int i = 0; i < length; i++) {
                Coupon coupon = coupons[i];
                // A coupon that is not Parcelable is copied into CBCoupon so it can be placed in
                // the Parcelable array.
                filters[i] = (coupon instanceof Parcelable)
                        ? (Parcelable) coupon
                        : new CBCoupon(coupon);
            }
            dest.writeParcelableArray(filters, flags);
        }
    }

    public static final Parcelable.Creator<CBFullAccessOrganizationLoad> CREATOR
            = new Parcelable.Creator<CBFullAccessOrganizationLoad>() {
        @Override
        public CBFullAccessOrganizationLoad createFromParcel(Parcel source) {
            return new CBFullAccessOrganizationLoad(source);
        }

        @Override
        public CBFullAccessOrganizationLoad[] newArray(int size) {
            return new CBFullAccessOrganizationLoad[size];
        }
    };
}
