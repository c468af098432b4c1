/*
 * Carries the paging settings of a savings request, a page index and a page size, as an Android
 * Parcelable so the request can be passed between components. CREATOR calls the private Parcel
 * constructor, which must read the fields in the same order that writeToParcel writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetSavingsParams;

public class CBGetSavingsParams extends GetSavingsParams implements Parcelable {

    public static final Parcelable.Creator<CBGetSavingsParams> CREATOR = new Parcelable.Creator<CBGetSavingsParams>() {
        public CBGetSavingsParams createFromParcel(Parcel in) {
            return new CBGetSavingsParams(in);
        }

        public CBGetSavingsParams[] newArray(int size) {
            return new CBGetSavingsParams[size];
        }
    };

    public CBGetSavingsParams() {
        super();
    }

    private CBGetSavingsParams(Parcel in) {
        super();
        // A Parcel is read back by position, so the index comes first and the size second, exactly
        // as writeToParcel writes them.
        setPageIndex(in.readInt());
        setPageSize(in.readInt());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // If these two writes were swapped without also swapping the two reads, index and size
        // would trade values silently.
        dest.writeInt(getPageIndex());
        dest.writeInt(getPageSize());
    }
}
