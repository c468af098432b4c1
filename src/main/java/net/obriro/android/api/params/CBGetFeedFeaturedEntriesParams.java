/*
 * Makes the featured feed entry parameters Parcelable by writing only the count. The private
 * Parcel constructor reached through CREATOR reads that single int back.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetFeedFeaturedEntriesParams;

/**
 * Parcelable for CBGetFeedFeaturedEntriesParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetFeedFeaturedEntriesParams extends GetFeedFeaturedEntriesParams implements Parcelable {

    public CBGetFeedFeaturedEntriesParams() {}

    public static final Creator<CBGetFeedFeaturedEntriesParams> CREATOR = new Creator<CBGetFeedFeaturedEntriesParams>() {

        public CBGetFeedFeaturedEntriesParams createFromParcel(Parcel in) {

            return new CBGetFeedFeaturedEntriesParams(in);
        }

        public CBGetFeedFeaturedEntriesParams[] newArray(int size) {

            return new CBGetFeedFeaturedEntriesParams[size];
        }
    };

    private CBGetFeedFeaturedEntriesParams(Parcel in) {
    	super();
        // This is the only value in the parcel, so adding a field to the superclass means adding a
        // write here and a matching read in writeToParcel's order.
        setCount(in.readInt());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The count is written as an int to match the readInt in the Parcel constructor.
        parcel.writeInt(getCount());
    }
}
