/*
 * Lets the SDK's claim-share request parameters travel in a Parcel. The share id is the only
 * field: writeToParcel writes it as one string, and the private Parcel constructor, called through
 * CREATOR, reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.ClaimShareParams;

public final class CBClaimShareParams extends ClaimShareParams implements Parcelable {

    public CBClaimShareParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBClaimShareParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setShareId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null share id is written as a null string and read back as null.
        dest.writeString( getShareId() );
    }

    public static final Parcelable.Creator<CBClaimShareParams> CREATOR
            = new Parcelable.Creator<CBClaimShareParams>() {

        // Rebuilds an instance from a parcel written by writeToParcel.
        public CBClaimShareParams createFromParcel(Parcel in) {
            return new CBClaimShareParams( in );
        }

        public CBClaimShareParams[] newArray(int size) {
            return new CBClaimShareParams[ size ];
        }
    };

}
