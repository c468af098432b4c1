/*
 * Parcelable wrapper around the SDK's branded-content request parameters, which carry one branded
 * content id. writeToParcel writes the id as a string, and the public Parcel constructor, also
 * used by CREATOR, reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetBrandedContentParams;

public final class CBGetBrandedContentParams extends GetBrandedContentParams implements Parcelable {

    public CBGetBrandedContentParams() {
        super();
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBGetBrandedContentParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setBrandedContentId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The id is the whole parcel layout, and a null id reads back as null.
        dest.writeString( getBrandedContentId() );
    }

    public static final Parcelable.Creator<CBGetBrandedContentParams> CREATOR
            = new Parcelable.Creator<CBGetBrandedContentParams>() {

        public CBGetBrandedContentParams createFromParcel(Parcel in) {
            // Rebuilds an instance from a parcel produced by writeToParcel.
            return new CBGetBrandedContentParams( in );
        }

        public CBGetBrandedContentParams[] newArray(int size) {
            return new CBGetBrandedContentParams[ size ];
        }
    };

}
