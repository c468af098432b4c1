/*
 * Makes the feed request parameters Parcelable by carrying the sorting score offset string. The
 * private Parcel constructor reached through CREATOR reads back exactly what writeToParcel wrote.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetFeedParams;

/**
 * Parcelable for CBGetFeedParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetFeedParams extends GetFeedParams implements Parcelable {

    public CBGetFeedParams() {}

    public static final Creator<CBGetFeedParams> CREATOR = new Creator<CBGetFeedParams>() {

        public CBGetFeedParams createFromParcel(Parcel in) {

            return new CBGetFeedParams(in);
        }

        public CBGetFeedParams[] newArray(int size) {

            return new CBGetFeedParams[size];
        }
    };

    private CBGetFeedParams(Parcel in) {
    	super();
        // Parcel.readString returns null when a null was written, so a missing offset survives the
        // round trip as null.
        setSortingScoreOffset(in.readString());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getSortingScoreOffset());
    }
}
