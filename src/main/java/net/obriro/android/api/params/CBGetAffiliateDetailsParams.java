/*
 * Parcelable wrapper around the SDK's affiliate-details request parameters, which carry one
 * affiliate code. writeToParcel writes the code as a string, and the private Parcel constructor,
 * reached through CREATOR, reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetAffiliateDetailsParams;

public final class CBGetAffiliateDetailsParams extends GetAffiliateDetailsParams implements Parcelable {

    public CBGetAffiliateDetailsParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBGetAffiliateDetailsParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setAffiliateCode( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The code is the whole parcel layout, and a null code reads back as null.
        dest.writeString( getAffiliateCode() );
    }

    public static final Parcelable.Creator<CBGetAffiliateDetailsParams> CREATOR
            = new Parcelable.Creator<CBGetAffiliateDetailsParams>() {

        public CBGetAffiliateDetailsParams createFromParcel(Parcel in) {
            // Rebuilds an instance from a parcel produced by writeToParcel.
            return new CBGetAffiliateDetailsParams( in );
        }

        public CBGetAffiliateDetailsParams[] newArray(int size) {
            return new CBGetAffiliateDetailsParams[ size ];
        }
    };

}
