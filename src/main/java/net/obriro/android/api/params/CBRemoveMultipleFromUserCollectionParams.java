/*
 * Parcels a request that removes several locations from one user collection: a collection id, a
 * list of location ids, an organization id, and latitude and longitude. The location-id list is
 * written as an explicit count and then, only if the count is positive, the string array. The
 * private constructor reads the values back in that same order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.RemoveMultipleFromUserCollectionParams;

public final class CBRemoveMultipleFromUserCollectionParams extends RemoveMultipleFromUserCollectionParams implements Parcelable {

    public static final Parcelable.Creator<CBRemoveMultipleFromUserCollectionParams> CREATOR = new Parcelable.Creator<CBRemoveMultipleFromUserCollectionParams>() {
        public CBRemoveMultipleFromUserCollectionParams createFromParcel(Parcel in) {
            return new CBRemoveMultipleFromUserCollectionParams(in);
        }

        public CBRemoveMultipleFromUserCollectionParams[] newArray(int size) {
            return new CBRemoveMultipleFromUserCollectionParams[size];
        }
    };

    public CBRemoveMultipleFromUserCollectionParams() {
        super();
    }

    private CBRemoveMultipleFromUserCollectionParams(Parcel in) {
        super();
        setCollectionId(in.readString());
        String[] locationIds = null;
        // The count comes before the array. For example, {"x","y"} writes 2 and then the array,
        // and the reader allocates two slots.
        int length = in.readInt();
        if (length > 0) {
            locationIds = new String[length];
            // readStringArray fills an array whose size is already set, so the size has to equal
            // the number of strings written; the count read above supplies it.
            in.readStringArray(locationIds);
        }
        // With a count of 0 this sets null, so an empty or a null list both come back as null.
        setLocationIds(locationIds);
        // The remaining fields follow the optional array; they line up only because the array was
        // skipped on both sides when the count was 0.
        setOrganizationId(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCollectionId());
        String[] locationIds = getLocationIds();
        // A null list counts as 0, and no array is written for it.
        int length = (locationIds != null) ? locationIds.length : 0;
        dest.writeInt(length);
        if (length > 0) {
            dest.writeStringArray(locationIds);
        }
        dest.writeString(getOrganizationId());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }
}
