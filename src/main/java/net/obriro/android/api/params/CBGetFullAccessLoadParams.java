/*
 * Makes the full access load parameters Parcelable by carrying only the market id. writeToParcel
 * writes the string, and the Parcel constructor that CREATOR calls reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetFullAccessLoadParams;

/**
 * Parcelable for CBGetFullAccessLoadParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetFullAccessLoadParams extends GetFullAccessLoadParams implements Parcelable {

    public CBGetFullAccessLoadParams() {}

    public static final Creator<CBGetFullAccessLoadParams> CREATOR = new Creator<CBGetFullAccessLoadParams>() {

        public CBGetFullAccessLoadParams createFromParcel(Parcel in) {

            return new CBGetFullAccessLoadParams(in);
        }

        public CBGetFullAccessLoadParams[] newArray(int size) {

            return new CBGetFullAccessLoadParams[size];
        }
    };

    public CBGetFullAccessLoadParams(Parcel in) {
    	super();
        // This is the only value in the parcel; a null market id comes back as null.
        setMarketId(in.readString());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This must stay the single write, or the constructor's one readString would stop matching
        // the parcel's layout.
        parcel.writeString(getMarketId());
    }
}
