/*
 * Makes the SDK tip parcelable. Its id, icon URL, message and target strings are written and read
 * back in that order through the private Parcel constructor that CREATOR uses.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Tip;

import org.json.JSONObject;

public final class CBTip extends Tip implements Parcelable {

    public CBTip() {
        super();
    }
    
    public CBTip(Tip source) {
        super(source);
    }

    public CBTip(JSONObject jo) {
        super(jo);
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. A null string comes back as
     * null.
     */
    private CBTip(Parcel source) {
        super();
        
        setId(source.readString());
        setIconUrl(source.readString());
        setMessage(source.readString());
        setTarget(source.readString());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format shared with the constructor above.
        dest.writeString(getId());
        dest.writeString(getIconUrl());
        dest.writeString(getMessage());
        dest.writeString(getTarget());
    }
    
    public static final Parcelable.Creator<CBTip> CREATOR =
        new Parcelable.Creator<CBTip>() {

            @Override
            public CBTip createFromParcel(Parcel source) {
                return new CBTip(source);
            }

            @Override
            public CBTip[] newArray(int size) {
                return new CBTip[size];
            }
        };
}
