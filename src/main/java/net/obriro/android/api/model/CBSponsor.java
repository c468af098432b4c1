/*
 * Makes the SDK sponsor parcelable. Three ints (id, community id and access-code batch id) are
 * written, then two strings (account id and URL). The protected Parcel constructor, reached
 * through CREATOR, reads them back in the same order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Sponsor;

import org.json.JSONObject;

public final class CBSponsor extends Sponsor implements Parcelable
{
    public CBSponsor() {
        super();
    }
    
    public CBSponsor(Sponsor source) {
        super(source);
    }
    
    public CBSponsor(JSONObject jo) {
        super(jo);
    }
    
    /**
     * Must read fields in exactly the order writeToParcel writes them, with ints before strings as
     * written.
     */
    protected CBSponsor(Parcel source) {
        super();
        
        setId(source.readInt());
        setCommunityId(source.readInt());
        setFullAccessCodeBatchId(source.readInt());
        setSalesForceAccountId(source.readString());
        setUrl(source.readString());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format shared with the constructor above.
        dest.writeInt(getId());
        dest.writeInt(getCommunityId());
        dest.writeInt(getFullAccessCodeBatchId());
        dest.writeString(getSalesForceAccountId());
        dest.writeString(getUrl());
    }
    
    public static final Creator<CBSponsor> CREATOR = new Creator<CBSponsor>() {

        @Override
        public CBSponsor createFromParcel(Parcel source) {
            return new CBSponsor(source);
        }

        @Override
        public CBSponsor[] newArray(int size) {
            return new CBSponsor[size];
        }
        
    };
}
