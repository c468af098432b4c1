/*
 * Makes the SDK count model parcelable as a type string followed by an int value. The Parcel
 * constructor reads those two in the same order, and the other constructors delegate to the
 * superclass.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Count;

import org.json.JSONObject;

public final class CBCount extends Count implements Parcelable {
    public static final Creator<CBCount> CREATOR = new Creator<CBCount>() {
        @Override
        public CBCount createFromParcel(Parcel parcel) {
            return new CBCount(parcel);
        }

        @Override
        public CBCount[] newArray(int i) {
            return new CBCount[i];
        }
    };

    public CBCount() {
        super();
    }

    public CBCount(Count count) {
        super(count);
    }

    public CBCount(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Private, so it is used only through CREATOR. It reads the type string, then the int value.
     */
    private CBCount(Parcel parcel) {
        setType(parcel.readString());
        setValue(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getType());
        dest.writeInt(getValue());
    }
}
