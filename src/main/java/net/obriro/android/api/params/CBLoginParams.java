/*
 * Parcels an email-and-password login request together with latitude and longitude. CREATOR calls
 * the private constructor, which reads the two strings and then the two doubles, in the order that
 * writeToParcel writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.LoginParams;

public final class CBLoginParams extends LoginParams implements Parcelable {

    public static final Parcelable.Creator<CBLoginParams> CREATOR = new Parcelable.Creator<CBLoginParams>() {
        public CBLoginParams createFromParcel(Parcel in) {
            return new CBLoginParams(in);
        }

        public CBLoginParams[] newArray(int size) {
            return new CBLoginParams[size];
        }
    };

    public CBLoginParams() {
        super();
    }

    private CBLoginParams(Parcel in) {
        super();
        setEmail(in.readString());
        setPassword(in.readString());
        // The doubles follow the strings on both sides; a null email or password still takes its
        // slot, so the reads stay aligned.
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEmail());
        dest.writeString(getPassword());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }
}
