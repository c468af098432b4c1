/*
 * Makes the SDK's coupon request parameters Parcelable, so they can be put in a Bundle without
 * adding any fields. writeToParcel writes a count followed by the coupon id array, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. A null or empty array
 * is written as count 0, which the reader turns back into null.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetCouponsParams;

/**
 * Parcelable for CBGetCouponsParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetCouponsParams extends GetCouponsParams implements Parcelable {

    public CBGetCouponsParams() {}

    public static final Creator<CBGetCouponsParams> CREATOR = new Creator<CBGetCouponsParams>() {

        public CBGetCouponsParams createFromParcel(Parcel in) {

            return new CBGetCouponsParams(in);
        }

        public CBGetCouponsParams[] newArray(int size) {

            return new CBGetCouponsParams[size];
        }
    };

    public CBGetCouponsParams(Parcel in) {
    	super();
        // Length prefix; an empty array is read back as null
        int len = in.readInt();

        String[] couponIds = null;

        if (len > 0) {
            couponIds = new String[len];
            // writeStringArray also stores its own count, and readStringArray checks that count
            // against this pre-sized array, so the outer count must equal the array length that
            // was written.
            in.readStringArray(couponIds);
        }

        setCouponIds(couponIds);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {

        String[] couponIds = getCouponIds();
        int len = 0;

        if (couponIds != null) {
            len = couponIds.length;
        }

        // Both null and empty give 0 here, so the reader cannot tell those two cases apart.
        parcel.writeInt(len);

        if (len > 0) {
            parcel.writeStringArray(couponIds);
        }
    }
}
