/*
 * Makes the full access category load parameters Parcelable. writeToParcel writes market id,
 * category id, page index and page size, and the Parcel constructor that CREATOR calls reads them
 * in the same order. The two strings come first, then the two ints, and both methods must keep
 * that order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetFullAccessCategoryLoadParams;

/**
 * Parcelable for CBGetFullAccessCategoryLoadParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetFullAccessCategoryLoadParams extends GetFullAccessCategoryLoadParams implements Parcelable {

	public static final Creator<CBGetFullAccessCategoryLoadParams> CREATOR = new Creator<CBGetFullAccessCategoryLoadParams>() {

        public CBGetFullAccessCategoryLoadParams createFromParcel(Parcel in) {

            return new CBGetFullAccessCategoryLoadParams(in);
        }

        public CBGetFullAccessCategoryLoadParams[] newArray(int size) {

            return new CBGetFullAccessCategoryLoadParams[size];
        }
    };

    public CBGetFullAccessCategoryLoadParams() {}

    public CBGetFullAccessCategoryLoadParams(Parcel in) {
    	super();
        // The order matters: reading category id before market id would swap the two strings
        // silently, because both have the same type.
        setMarketId(in.readString());
        setCategoryId(in.readString());
        // Paging values are read as ints, matching the writeInt calls in writeToParcel.
        setPageIndex(in.readInt());
        setPageSize(in.readInt());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null id is written as null and read back as null by readString.
        parcel.writeString(getMarketId());
        parcel.writeString(getCategoryId());
        parcel.writeInt(getPageIndex());
        parcel.writeInt(getPageSize());
    }
}
