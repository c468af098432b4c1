/*
 * Makes a share-status request, which holds one coupon id, transferable through an Android Parcel.
 * writeToParcel writes that string, and CREATOR rebuilds the object through the private
 * constructor by reading it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetShareStatusParams;

public final class CBGetShareStatusParams extends GetShareStatusParams implements Parcelable {

    public static final Parcelable.Creator<CBGetShareStatusParams> CREATOR = new Parcelable.Creator<CBGetShareStatusParams>() {
        public CBGetShareStatusParams createFromParcel(Parcel in) {
            return new CBGetShareStatusParams(in);
        }

        public CBGetShareStatusParams[] newArray(int size) {
            return new CBGetShareStatusParams[size];
        }
    };

    public CBGetShareStatusParams() {
        super();
    }

    private CBGetShareStatusParams(Parcel in) {
        super();
        // A coupon id written as null comes back as null, because Parcel string writes and reads
        // accept null.
        setCouponId(in.readString());
    }

    @Override
    public final int describeContents() {
        // Zero tells Android that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCouponId());
    }
}
