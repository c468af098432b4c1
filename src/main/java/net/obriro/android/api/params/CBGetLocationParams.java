/*
 * Makes the single location lookup parameters Parcelable by carrying only the location id.
 * writeToParcel writes the string, and the Parcel constructor that CREATOR calls reads it back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetLocationParams;

/**
 * Parcelable for CBGetLocationParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetLocationParams extends GetLocationParams implements Parcelable {

    public CBGetLocationParams() {}

    public static final Creator<CBGetLocationParams> CREATOR = new Creator<CBGetLocationParams>() {

        public CBGetLocationParams createFromParcel(Parcel in) {

            return new CBGetLocationParams(in);
        }

        public CBGetLocationParams[] newArray(int size) {

            return new CBGetLocationParams[size];
        }
    };

    public CBGetLocationParams(Parcel in) {
    	super();
        // The layout is one string, so any field added to the superclass must be added here and in
        // writeToParcel in the same order.
        setLocationId(in.readString());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null location id is written as null and restored as null.
        parcel.writeString(getLocationId());
    }
}
