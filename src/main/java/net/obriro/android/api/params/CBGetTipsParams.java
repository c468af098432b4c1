/*
 * Parcels a tips request that holds a single int limit. writeToParcel writes the limit, and
 * CREATOR rebuilds the object through the private constructor that reads it.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetTipsParams;

public final class CBGetTipsParams extends GetTipsParams implements Parcelable {

    public static final Parcelable.Creator<CBGetTipsParams> CREATOR = new Parcelable.Creator<CBGetTipsParams>() {
        public CBGetTipsParams createFromParcel(Parcel in) {
            return new CBGetTipsParams(in);
        }

        public CBGetTipsParams[] newArray(int size) {
            return new CBGetTipsParams[size];
        }
    };

    public CBGetTipsParams() {
        super();
    }

    private CBGetTipsParams(Parcel in) {
        super();
        // The read matches the single writeInt in writeToParcel; any int, including zero or a
        // negative value, is passed back unchanged.
        setLimit(in.readInt());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getLimit());
    }
}
