/*
 * Parcels an Apple sign-in request: four strings, a latitude and longitude, and a source int that
 * this subclass adds to the SDK params. writeToParcel and the private constructor use the same
 * order: authorization code, identity token, user, provided email, latitude, longitude, then
 * source.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.LoginAppleParams;

public class CBLoginAppleParams extends LoginAppleParams implements Parcelable {

    /**
     * These are the values for mSource; this class only stores and parcels them and never checks
     * them.
     */
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_LOGIN = 1;
    public static final int SOURCE_REGISTER = 2;

    public static final Parcelable.Creator<CBLoginAppleParams> CREATOR = new Parcelable.Creator<CBLoginAppleParams>() {
        public CBLoginAppleParams createFromParcel(Parcel in) {
            return new CBLoginAppleParams(in);
        }

        public CBLoginAppleParams[] newArray(int size) {
            return new CBLoginAppleParams[size];
        }
    };

    /**
     * Held only in this subclass, so the source travels through the parcel but is not part of the
     * SDK base params.
     */
    private int mSource;

    public CBLoginAppleParams() {
        super();
        // Zero is SOURCE_UNKNOWN, the default until setSource is called.
        mSource = 0;
    }

    private CBLoginAppleParams(Parcel in) {
        super();
        setAuthorizationCode(in.readString());
        setIdentityToken(in.readString());
        setUser(in.readString());
        setProvidedEmail(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // Source is read last because it is written last, and the value is accepted as-is even if
        // it is not one of the three constants.
        setSource(in.readInt());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final int getSource() {
        return mSource;
    }

    public final void setSource(int source) {
        mSource = source;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAuthorizationCode());
        dest.writeString(getIdentityToken());
        dest.writeString(getUser());
        dest.writeString(getProvidedEmail());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeInt(getSource());
    }
}
