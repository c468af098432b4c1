/*
 * Makes the SDK static content parcelable. Its id, name and content strings are written and read
 * back in that order through the Parcel constructor used by CREATOR.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.StaticContent;

import org.json.JSONObject;

public final class CBStaticContent extends StaticContent implements Parcelable
{
    public CBStaticContent() {
        super();
    }
    
    public CBStaticContent(StaticContent source) {
        super(source);
    }
    
    public CBStaticContent(JSONObject jo) {
        super(jo);
    }
    
    /**
     * Reads the three strings in the same order writeToParcel writes them. A null string comes
     * back as null.
     */
    public CBStaticContent(Parcel source) {
        super();
        
        setId(source.readString());
        setName(source.readString());
        setContent(source.readString());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format shared with the constructor above.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getContent());
    }
    
    public static final Creator<CBStaticContent> CREATOR = new Creator<CBStaticContent>() {

        @Override
        public CBStaticContent createFromParcel(Parcel source) {
            return new CBStaticContent(source);
        }

        @Override
        public CBStaticContent[] newArray(int size) {
            return new CBStaticContent[size];
        }
        
    };
}
