/*
 * Makes the SDK payment-details request params Parcelable by writing latitude, longitude and
 * discount code to a Parcel and reading them back in the same order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetPaymentDetailsParams;

public final class CBGetPaymentDetailsParams extends GetPaymentDetailsParams implements Parcelable {

    public CBGetPaymentDetailsParams() {
    }

    /**
     * Copies fields through the superclass copy constructor.
     */
    public CBGetPaymentDetailsParams(GetPaymentDetailsParams src) {
        super(src);
    }

    /**
     * Must read in the order writeToParcel writes: latitude, longitude, then discount code. Values
     * are read by position, so a mismatch swaps or corrupts fields.
     */
    public CBGetPaymentDetailsParams(Parcel src) {
        setLatitude(src.readDouble());
        setLongitude(src.readDouble());
        setDiscountCode(src.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeString(getDiscountCode());
    }

    public static final Creator<CBGetPaymentDetailsParams> CREATOR
            = new Creator<CBGetPaymentDetailsParams>() {
        public final CBGetPaymentDetailsParams createFromParcel(Parcel in) {
            return new CBGetPaymentDetailsParams(in);
        }

        public final CBGetPaymentDetailsParams[] newArray(int size) {
            return new CBGetPaymentDetailsParams[size];
        }
    };
}
