/*
 * Parcels a Google sign-in request: an authorization code, a provided email, latitude and
 * longitude, and a source int defined by this subclass. The writes and the reads in the private
 * constructor follow one fixed order, which both sides must keep.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.LoginGoogleParams;

public class CBLoginGoogleParams extends LoginGoogleParams implements Parcelable {

    /**
     * These are the values stored in mSource, which tell whether the sign-in came from login or
     * from registration.
     */
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_LOGIN = 1;
    public static final int SOURCE_REGISTER = 2;

    public static final Parcelable.Creator<CBLoginGoogleParams> CREATOR = new Parcelable.Creator<CBLoginGoogleParams>() {
        public CBLoginGoogleParams createFromParcel(Parcel in) {
            return new CBLoginGoogleParams(in);
        }

        public CBLoginGoogleParams[] newArray(int size) {
            return new CBLoginGoogleParams[size];
        }
    };

    /**
     * Not part of the SDK base params; it starts at 0, which is SOURCE_UNKNOWN.
     */
    private int mSource;

    public CBLoginGoogleParams() {
        super();
        mSource = 0;
    }

    private CBLoginGoogleParams(Parcel in) {
        super();
        setAuthorizationCode(in.readString());
        setProvidedEmail(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        // Read last, matching writeToParcel; inserting a field before it on only one side would
        // shift every later value.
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
        dest.writeString(getProvidedEmail());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeInt(getSource());
    }
}
