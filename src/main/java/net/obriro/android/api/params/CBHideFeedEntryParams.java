/*
 * Parcels a request to hide one feed entry, identified by a string id. CREATOR rebuilds it through
 * the private constructor, which reads the string that writeToParcel wrote.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.HideFeedEntryParams;

public final class CBHideFeedEntryParams extends HideFeedEntryParams implements Parcelable {

    public static final Parcelable.Creator<CBHideFeedEntryParams> CREATOR = new Parcelable.Creator<CBHideFeedEntryParams>() {
        public CBHideFeedEntryParams createFromParcel(Parcel in) {
            return new CBHideFeedEntryParams(in);
        }

        public CBHideFeedEntryParams[] newArray(int size) {
            return new CBHideFeedEntryParams[size];
        }
    };

    public CBHideFeedEntryParams() {
        super();
    }

    private CBHideFeedEntryParams(Parcel in) {
        super();
        // A null id written on the other side is read back as null, because Parcel strings accept
        // null.
        setId(in.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
    }
}
