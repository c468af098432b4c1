/*
 * Parcelable form of the SDK's consume-activation-code parameters, which hold a code, a latitude
 * and a longitude. An instance can start empty, copy plain SDK params or be read from a parcel.
 * writeToParcel writes the code and then the two coordinates, and the public Parcel constructor
 * reads them back in that exact order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.ConsumeActivationCodeParams;

public final class CBConsumeActivationCodeParams extends ConsumeActivationCodeParams implements Parcelable {

    public CBConsumeActivationCodeParams() {
        super();
    }

    /**
     * Wraps existing SDK params so they can be passed where a Parcelable is needed; which fields
     * are taken over is decided by the superclass copy constructor.
     */
    public CBConsumeActivationCodeParams(ConsumeActivationCodeParams params) {
        super( params );
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBConsumeActivationCodeParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setCode( parcel.readString() );
        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString( getCode() );
        // The doubles come after the code string, and moving any of these writes would shift every
        // read in the Parcel constructor.
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
    }

    public static final Parcelable.Creator<CBConsumeActivationCodeParams> CREATOR
            = new Parcelable.Creator<CBConsumeActivationCodeParams>() {

        public CBConsumeActivationCodeParams createFromParcel(Parcel in) {
            return new CBConsumeActivationCodeParams( in );
        }

        public CBConsumeActivationCodeParams[] newArray(int size) {
            return new CBConsumeActivationCodeParams[ size ];
        }
    };

}
