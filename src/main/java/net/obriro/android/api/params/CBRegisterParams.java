/*
 * Parcels a registration request: email, password, nickname and activation code as strings, then
 * latitude and longitude. CREATOR calls the private constructor, which reads all six values in the
 * order that writeToParcel writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.RegisterParams;

public final class CBRegisterParams extends RegisterParams implements Parcelable {

    public static final Parcelable.Creator<CBRegisterParams> CREATOR = new Parcelable.Creator<CBRegisterParams>() {
        public CBRegisterParams createFromParcel(Parcel in) {
            return new CBRegisterParams(in);
        }

        public CBRegisterParams[] newArray(int size) {
            return new CBRegisterParams[size];
        }
    };

    public CBRegisterParams() {
        super();
    }

    private CBRegisterParams(Parcel in) {
        super();
        setEmail(in.readString());
        setPassword(in.readString());
        // Nickname and activation code come after the credentials on both sides; every string slot
        // is written even when null, so later reads stay aligned.
        setNickname(in.readString());
        setActivationCode(in.readString());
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
        dest.writeString(getNickname());
        dest.writeString(getActivationCode());
        // The two coordinates are written last, as raw doubles.
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }
}
