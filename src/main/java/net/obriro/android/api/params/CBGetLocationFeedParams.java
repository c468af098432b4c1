/*
 * Makes the location feed parameters Parcelable by carrying only the location id string. The
 * private Parcel constructor, reachable only through CREATOR, reads back what writeToParcel wrote.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetLocationFeedParams;

/**
 * Parcelable for CBGetLocationFeedParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetLocationFeedParams extends GetLocationFeedParams implements Parcelable {

    public static final Creator<CBGetLocationFeedParams> CREATOR = new Creator<CBGetLocationFeedParams>() {

        public CBGetLocationFeedParams createFromParcel(Parcel in) {

            return new CBGetLocationFeedParams(in);
        }

        public CBGetLocationFeedParams[] newArray(int size) {

            return new CBGetLocationFeedParams[size];
        }
    };

    public CBGetLocationFeedParams() {}

    private CBGetLocationFeedParams(Parcel in) {
    	super();
        // This is the only value in the parcel; a null id written by writeString comes back as
        // null.
        setLocationId(in.readString());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // This must stay the single write so that it matches the constructor's one readString.
        parcel.writeString(getLocationId());
    }
}
