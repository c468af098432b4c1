/*
 * Parcelable wrapper around the SDK's delete-user-collection parameters. The collection id is the
 * single field: writeToParcel writes it as one string, and the private Parcel constructor restores
 * it through CREATOR.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.DeleteUserCollectionParams;

public final class CBDeleteUserCollectionParams extends DeleteUserCollectionParams implements Parcelable {

    public CBDeleteUserCollectionParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBDeleteUserCollectionParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setCollectionId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null collection id is written as a null string and reads back as null.
        dest.writeString( getCollectionId() );
    }

    public static final Parcelable.Creator<CBDeleteUserCollectionParams> CREATOR
            = new Parcelable.Creator<CBDeleteUserCollectionParams>() {

        public CBDeleteUserCollectionParams createFromParcel(Parcel in) {
            return new CBDeleteUserCollectionParams( in );
        }

        // Sized typed array used when Android unparcels arrays; its elements start out null.
        public CBDeleteUserCollectionParams[] newArray(int size) {
            return new CBDeleteUserCollectionParams[ size ];
        }
    };

}
