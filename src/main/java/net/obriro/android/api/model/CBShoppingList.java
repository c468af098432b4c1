/*
 * Makes the SDK shopping list parcelable so Android can pass it in a Parcel. writeToParcel writes
 * the id, the location and the size in that order, and the Parcel constructor reads them back in
 * the same order. The location travels as a nested CBLocation.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.ShoppingList;

import org.json.JSONObject;

public final class CBShoppingList extends ShoppingList implements Parcelable
{    
    public CBShoppingList() {
        super();
    }
    
    public CBShoppingList(ShoppingList source) {
        super(source);
    }
    
    public CBShoppingList(JSONObject jo) {
        super(jo);
    }
    
    public CBShoppingList(Parcel source) {
        super();
        
        setId(source.readString());
        // The cast relies on writeToParcel always writing the location as a CBLocation.
        setLocation((CBLocation)source.readParcelable(CBLocation.class.getClassLoader()));
        setSize(source.readInt());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        Location location = getLocation();
        // A plain Location is wrapped in a new CBLocation so it can be written as a Parcelable. An
        // existing CBLocation is written as it is.
        dest.writeParcelable(location instanceof CBLocation ? (CBLocation)location : new CBLocation(location), flags);
        dest.writeInt(getSize());
    }
    
    public static final Creator<CBShoppingList> CREATOR = new Creator<CBShoppingList>() {

        @Override
        public CBShoppingList createFromParcel(Parcel source) {
            return new CBShoppingList(source);
        }

        @Override
        public CBShoppingList[] newArray(int size) {
            return new CBShoppingList[size];
        }
        
    };
}
