/*
 * Makes the SDK's add-to-user-collection request parameters Parcelable. writeToParcel and the
 * private Parcel constructor handle the same fields in the same order: collection id, location id
 * array, organization id, latitude, longitude. The array is preceded by its length so the reader
 * knows whether an array follows.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.AddToUserCollectionParams;

public final class CBAddToUserCollectionParams extends AddToUserCollectionParams implements Parcelable {

    public CBAddToUserCollectionParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    private CBAddToUserCollectionParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setCollectionId( parcel.readString() );

        final int count = parcel.readInt();
        // A zero count means no array was written, so null is set and nothing is read; null and
        // empty arrays both come back as null.
        String[] array = count > 0 ? new String[ count ] : null;
        if ( count > 0 ) {
            // readStringArray fills the preallocated array in place, and its length comes from the
            // count written just before it.
            parcel.readStringArray( array );
        }
        setLocationIds( array );

        setOrganizationId( parcel.readString() );

        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString( getCollectionId() );

        String[] array = getLocationIds();
        final int count = array != null ? array.length : 0;
        // For example, three ids write 3 and then the array, while a null or empty array writes
        // only 0.
        dest.writeInt( count );
        if ( count > 0 ) {
            dest.writeStringArray( array );
        }

        dest.writeString( getOrganizationId() );
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
    }

    public static final Parcelable.Creator<CBAddToUserCollectionParams> CREATOR
            = new Parcelable.Creator<CBAddToUserCollectionParams>() {
        
        public CBAddToUserCollectionParams createFromParcel(Parcel in) {
            return new CBAddToUserCollectionParams( in );
        }

        public CBAddToUserCollectionParams[] newArray(int size) {
            return new CBAddToUserCollectionParams[ size ];
        }
    };

}
