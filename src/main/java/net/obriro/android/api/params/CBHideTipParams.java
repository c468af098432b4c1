/*
 * Parcels a hide-tip request, whose only field is a tip id string. The private constructor,
 * reached through CREATOR, reads that string back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.HideTipParams;

public final class CBHideTipParams extends HideTipParams implements Parcelable {

    public static final Parcelable.Creator<CBHideTipParams> CREATOR = new Parcelable.Creator<CBHideTipParams>() {
        public CBHideTipParams createFromParcel(Parcel in) {
            return new CBHideTipParams(in);
        }

        public CBHideTipParams[] newArray(int size) {
            return new CBHideTipParams[size];
        }
    };

    public CBHideTipParams() {
        super();
    }

    private CBHideTipParams(Parcel in) {
        super();
        // The one readString matches the one writeString in writeToParcel, and a null tip id
        // round-trips as null.
        setTipId(in.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTipId());
    }
}
