/*
 * Parcelable wrapper around the SDK's get-collection parameters: a collection id plus a latitude
 * and a longitude. writeToParcel writes the id string and then the two doubles, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetCollectionParams;

public final class CBGetCollectionParams extends GetCollectionParams implements Parcelable {

    public CBGetCollectionParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */

    private CBGetCollectionParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setCollectionId( parcel.readString() );
        // The coordinates are read after the id string, mirroring writeToParcel; reordering either
        // side shifts every value that follows.
        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null id is written as a null string and reads back as null.
        dest.writeString( getCollectionId() );
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
    }

    public static final Parcelable.Creator<CBGetCollectionParams> CREATOR
            = new Parcelable.Creator<CBGetCollectionParams>() {

        public CBGetCollectionParams createFromParcel(Parcel in) {
            return new CBGetCollectionParams( in );
        }

        public CBGetCollectionParams[] newArray(int size) {
            return new CBGetCollectionParams[ size ];
        }
    };

}
