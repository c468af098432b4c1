/*
 * Makes the SDK promoter-details request params Parcelable, carrying only the affiliate code and
 * the promoter code, written and read back in that order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetPromoterDetailsParams;

public final class CBGetPromoterDetailsParams extends GetPromoterDetailsParams
        implements Parcelable {

    public CBGetPromoterDetailsParams() {
    }

    /**
     * Private, so instances come from a Parcel only through CREATOR. Reads the affiliate code
     * first, then the promoter code, mirroring writeToParcel.
     */
    private CBGetPromoterDetailsParams(Parcel src) {
        setAffiliateCode(src.readString());
        setPromoterCode(src.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Order matters: swapping these two writes without swapping the reads would exchange the
        // two codes.
        dest.writeString(getAffiliateCode());
        dest.writeString(getPromoterCode());
    }

    public static final Creator<CBGetPromoterDetailsParams> CREATOR = new Creator<CBGetPromoterDetailsParams>() {
        public final CBGetPromoterDetailsParams createFromParcel(Parcel in) {
            return new CBGetPromoterDetailsParams(in);
        }

        public final CBGetPromoterDetailsParams[] newArray(int size) {
            return new CBGetPromoterDetailsParams[size];
        }
    };
}
