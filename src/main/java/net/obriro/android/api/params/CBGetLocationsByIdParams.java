/*
 * Makes the multi-location lookup parameters Parcelable. writeToParcel writes a count and then,
 * only when the count is positive, the id array. The Parcel constructor that CREATOR calls reads
 * the count and fills an array of that size only when the count is positive, leaving the ids null
 * otherwise.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.requests.params.GetLocationsByIdParams;

/**
  * Parcelable for CBGetLocationsByIdParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 * This relies on <code>android.os.Parcel</code>.
 *
 * @see	android.os.Parcelable
 *
 */
public final class CBGetLocationsByIdParams extends GetLocationsByIdParams implements Parcelable {

    public static final Creator<CBGetLocationsByIdParams> CREATOR = new Creator<CBGetLocationsByIdParams>() {

        public CBGetLocationsByIdParams createFromParcel(Parcel in) {

            return new CBGetLocationsByIdParams(in);
        }

        public CBGetLocationsByIdParams[] newArray(int size) {

            return new CBGetLocationsByIdParams[size];
        }
    };

    public CBGetLocationsByIdParams() {}

    public CBGetLocationsByIdParams(Parcel in) {
    	super();
        // This is the count written by writeToParcel; at 0 or below no array follows it in the
        // parcel.
        int len = in.readInt();

        String[] locationIds = null;

        if (len > 0) {
            locationIds = new String[len];
            // readStringArray checks the count that writeStringArray stored against this array's
            // size, so it must equal len.
            in.readStringArray(locationIds);
        }

        setLocationIds(locationIds);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        String[] locationIds = getLocationIds();
        // The array is written only when this length is positive, so the reader gets null back
        // when the length is 0.
        int len = ArrayUtil.length(locationIds);

        parcel.writeInt(len);

        if (len > 0) {
            parcel.writeStringArray(locationIds);
        }
    }
}
