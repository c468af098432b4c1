/*
 * Parcels a Facebook sign-in request: a token, a provided email, latitude and longitude, plus a
 * source int that this subclass adds. The private constructor reached through CREATOR reads these
 * back in the order that writeToParcel writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.LoginFacebookParams;

public class CBLoginFacebookParams extends LoginFacebookParams implements Parcelable {

    /**
     * These are the values for mSource; this class stores and parcels them without checking them.
     */
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_LOGIN = 1;
    public static final int SOURCE_REGISTER = 2;

    public static final Parcelable.Creator<CBLoginFacebookParams> CREATOR = new Parcelable.Creator<CBLoginFacebookParams>() {
        public CBLoginFacebookParams createFromParcel(Parcel in) {
            return new CBLoginFacebookParams(in);
        }

        public CBLoginFacebookParams[] newArray(int size) {
            return new CBLoginFacebookParams[size];
        }
    };

    /**
     * Lives only in this subclass and defaults to 0, which is SOURCE_UNKNOWN.
     */
    private int mSource;

    public CBLoginFacebookParams() {
        super();
        mSource = 0;
    }

    private CBLoginFacebookParams(Parcel in) {
        super();
        setToken(in.readString());
        setProvidedEmail(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // Source comes last, matching the final writeInt in writeToParcel; a value outside the
        // three constants is kept unchanged.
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
        dest.writeString(getToken());
        dest.writeString(getProvidedEmail());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeInt(getSource());
    }
}
