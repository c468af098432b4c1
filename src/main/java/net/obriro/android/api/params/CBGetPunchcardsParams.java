/*
 * Makes the SDK punchcards request params Parcelable. Page size, page index, latitude, longitude
 * and the filter's value string are written and read back in that same order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetPunchcardsParams;

public final class CBGetPunchcardsParams extends GetPunchcardsParams implements Parcelable {

    public CBGetPunchcardsParams() {
    }

    /**
     * Reads by position, so the order must match writeToParcel. Page size comes before page index,
     * and the filter is looked up again from its value string.
     */
    private CBGetPunchcardsParams(Parcel src) {
        setPageSize(src.readInt());
        setPageIndex(src.readInt());
        setLatitude(src.readDouble());
        setLongitude(src.readDouble());
        setFilter(GetPunchcardsParams.Filter.findByValue(src.readString()));
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getPageSize());
        dest.writeInt(getPageIndex());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // A null filter is written as a null string.
        dest.writeString(getFilter() != null ? getFilter().value : null);
    }

    public static final Creator<CBGetPunchcardsParams> CREATOR = new Creator<CBGetPunchcardsParams>() {
        public final CBGetPunchcardsParams createFromParcel(Parcel in) {
            return new CBGetPunchcardsParams(in);
        }

        public final CBGetPunchcardsParams[] newArray(int size) {
            return new CBGetPunchcardsParams[size];
        }
    };
}
