/*
 * Parcels a request that removes one location from several user collections: a location id, then
 * the collection ids as a count followed by a string array that is written only when the count is
 * positive. CREATOR calls the private constructor, which follows the same layout.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.RemoveSingleFromUserCollectionsParams;

public final class CBRemoveSingleFromUserCollectionsParams extends RemoveSingleFromUserCollectionsParams implements Parcelable {

    public static final Parcelable.Creator<CBRemoveSingleFromUserCollectionsParams> CREATOR = new Parcelable.Creator<CBRemoveSingleFromUserCollectionsParams>() {
        public CBRemoveSingleFromUserCollectionsParams createFromParcel(Parcel in) {
            return new CBRemoveSingleFromUserCollectionsParams(in);
        }

        public CBRemoveSingleFromUserCollectionsParams[] newArray(int size) {
            return new CBRemoveSingleFromUserCollectionsParams[size];
        }
    };

    public CBRemoveSingleFromUserCollectionsParams() {
        super();
    }

    private CBRemoveSingleFromUserCollectionsParams(Parcel in) {
        super();
        setLocationId(in.readString());
        String[] collectionIds = null;
        // A count of 0 skips the array read, so an empty or null list comes back as null.
        int length = in.readInt();
        if (length > 0) {
            collectionIds = new String[length];
            // The array is already sized to the count that was read, which is what readStringArray
            // needs to fill it.
            in.readStringArray(collectionIds);
        }
        setCollectionIds(collectionIds);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLocationId());
        String[] collectionIds = getCollectionIds();
        // A null list is written as the count 0; three ids write 3 and then the array.
        int length = (collectionIds != null) ? collectionIds.length : 0;
        dest.writeInt(length);
        if (length > 0) {
            dest.writeStringArray(collectionIds);
        }
    }
}
