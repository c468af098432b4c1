/*
 * Parcelable wrapper around the SDK's create-user-collection parameters: a name, a description and
 * a location-reminder flag. writeToParcel stores them in that order, and the private Parcel
 * constructor, reached through CREATOR, reads them back the same way.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.CreateUserCollectionParams;

public final class CBCreateUserCollectionParams extends CreateUserCollectionParams implements Parcelable {

    public CBCreateUserCollectionParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBCreateUserCollectionParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setName( parcel.readString() );
        setDescription( parcel.readString() );
        // The flag was written as the byte 1 or 0, and any non-zero byte reads as true.
        setHasLocationReminder( parcel.readByte() != 0 );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString( getName() );
        dest.writeString( getDescription() );
        // The boolean is encoded as a single byte to match the readByte in the Parcel constructor.
        dest.writeByte( (byte) ( hasLocationReminder() ? 1 : 0 ) );
    }

    public static final Parcelable.Creator<CBCreateUserCollectionParams> CREATOR
            = new Parcelable.Creator<CBCreateUserCollectionParams>() {

        public CBCreateUserCollectionParams createFromParcel(Parcel in) {
            return new CBCreateUserCollectionParams( in );
        }

        public CBCreateUserCollectionParams[] newArray(int size) {
            return new CBCreateUserCollectionParams[ size ];
        }
    };

}
