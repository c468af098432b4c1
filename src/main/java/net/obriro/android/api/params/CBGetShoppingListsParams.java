/*
 * Parcels a shopping-lists request that carries a location as two doubles, latitude and longitude.
 * CREATOR and the public Parcel constructor read the doubles back in the order that writeToParcel
 * writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetShoppingListsParams;

public class CBGetShoppingListsParams extends GetShoppingListsParams implements Parcelable {

    public static final Parcelable.Creator<CBGetShoppingListsParams> CREATOR = new Parcelable.Creator<CBGetShoppingListsParams>() {
        public CBGetShoppingListsParams createFromParcel(Parcel in) {
            return new CBGetShoppingListsParams(in);
        }

        public CBGetShoppingListsParams[] newArray(int size) {
            return new CBGetShoppingListsParams[size];
        }
    };

    public CBGetShoppingListsParams() {
        super();
    }

    public CBGetShoppingListsParams(Parcel in) {
        super();
        // The reads mirror writeToParcel: latitude is read first and longitude second.
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Doubles are written raw, with no null marker, so an unset location goes across as
        // whatever value the getters return.
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
    }
}
