/*
 * Parcelable wrapper around the SDK's get-collections paging parameters: a page index, a page size
 * and a location id. writeToParcel writes the two ints and then the string, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetCollectionsParams;

public final class CBGetCollectionsParams extends GetCollectionsParams implements Parcelable {

    public CBGetCollectionsParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBGetCollectionsParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setPageIndex( parcel.readInt() );
        setPageSize( parcel.readInt() );
        // The location id is read last and may be null.
        setLocationId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The index and size go in as raw ints, so whatever values they hold, including zero or
        // negative ones, come back unchanged.
        dest.writeInt( getPageIndex() );
        dest.writeInt( getPageSize() );
        dest.writeString( getLocationId() );
    }

    public static final Parcelable.Creator<CBGetCollectionsParams> CREATOR
            = new Parcelable.Creator<CBGetCollectionsParams>() {

        public CBGetCollectionsParams createFromParcel(Parcel in) {
            return new CBGetCollectionsParams( in );
        }

        public CBGetCollectionsParams[] newArray(int size) {
            return new CBGetCollectionsParams[ size ];
        }
    };

}
