/*
 * Parcelable wrapper around the SDK's count-request parameters: a list of types, coordinates, a
 * radius and two optional access filters. writeToParcel writes the types array behind a length
 * prefix, then two doubles, a float and two serialized Booleans. The public Parcel constructor
 * reads them back in that exact order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetCountsParams;

public final class CBGetCountsParams extends GetCountsParams implements Parcelable {

    public CBGetCountsParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBGetCountsParams(Parcel parcel) {
        // same order as writeToParcel(...)
        final int count = parcel.readInt();
        // A zero count means no array was written, so null is set and nothing is read; null and
        // empty type lists both come back as null.
        String[] array = count > 0 ? new String[ count ] : null;
        if ( count > 0 ) {
            parcel.readStringArray( array );
        }
        setTypes( array );

        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
        // The radius is written with writeFloat, so it must be read as a float and not as a
        // double.
        setRadius( parcel.readFloat() );

        // Each filter is a nullable Boolean passed through writeSerializable, so all three states,
        // true, false and null, survive the round trip.
        setFreeAccessFilter( (Boolean) parcel.readSerializable() );
        setFullAccessFilter( (Boolean) parcel.readSerializable() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        String[] array = getTypes();
        // For example, two types write 2 and then the array, while a null or empty array writes
        // only 0.
        final int count = array != null ? array.length : 0;
        dest.writeInt( count );
        if ( count > 0 ) {
            dest.writeStringArray( array );
        }

        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
        dest.writeFloat( getRadius() );

        // The free-access filter is written before the full-access filter, and the reader depends
        // on that order.
        dest.writeSerializable( getFreeAccessFilter() );
        dest.writeSerializable( getFullAccessFilter() );
    }

    public static final Parcelable.Creator<CBGetCountsParams> CREATOR
            = new Parcelable.Creator<CBGetCountsParams>() {
        
        public CBGetCountsParams createFromParcel(Parcel in) {
            return new CBGetCountsParams( in );
        }

        public CBGetCountsParams[] newArray(int size) {
            return new CBGetCountsParams[ size ];
        }
    };

}
