/*
 * Parcelable wrapper around the SDK's advertisement-article request parameters, which carry one
 * id. writeToParcel writes the id as a string, and the public Parcel constructor, also used by
 * CREATOR, reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetAdvertisementArticleParams;

public final class CBGetAdvertisementArticleParams extends GetAdvertisementArticleParams implements Parcelable {

    public CBGetAdvertisementArticleParams() {
        super();
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBGetAdvertisementArticleParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is just this one string, and a null id reads back as null.
        dest.writeString( getId() );
    }

    public static final Parcelable.Creator<CBGetAdvertisementArticleParams> CREATOR
            = new Parcelable.Creator<CBGetAdvertisementArticleParams>() {

        public CBGetAdvertisementArticleParams createFromParcel(Parcel in) {
            // Rebuilds an instance from a parcel produced by writeToParcel.
            return new CBGetAdvertisementArticleParams( in );
        }

        public CBGetAdvertisementArticleParams[] newArray(int size) {
            return new CBGetAdvertisementArticleParams[ size ];
        }
    };

}
