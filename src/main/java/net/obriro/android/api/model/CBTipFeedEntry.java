/*
 * A local feed entry that carries a single tip. It parcels only that tip, as a nested Parcelable,
 * and reports the tip layout and type.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class CBTipFeedEntry extends CBLocalFeedEntry
{
    private CBTip mTip;
    
    public CBTipFeedEntry() {
        super();
        mTip = null;
    }
    
    public CBTipFeedEntry(CBTip tip) {
        super();
        mTip = tip;
    }
    
    private CBTipFeedEntry(Parcel source) {
        super();
        // A null tip written by writeToParcel reads back as null.
        mTip = source.readParcelable(CBTip.class.getClassLoader());
    }

    public final CBTip getTip() {
        return mTip;
    }

    public final void setTip(CBTip tip) {
        mTip = tip;
    }
    
    @Override
    public JSONObject toJSONObject() {
        // This entry gives no JSON form, and callers receive null.
        return null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the tip is written, which matches the single read in the Parcel constructor.
        dest.writeParcelable(mTip, flags);
    }
    
    public static final Parcelable.Creator<CBTipFeedEntry> CREATOR = new Parcelable.Creator<CBTipFeedEntry>() {

        @Override
        public CBTipFeedEntry createFromParcel(Parcel source) {
            return new CBTipFeedEntry(source);
        }

        @Override
        public CBTipFeedEntry[] newArray(int size) {
            return new CBTipFeedEntry[size];
        }
        
    };
    
    @Override
    public int getLayout() {
        return LAYOUT_TIP;
    }
    
    @Override
    public int getType() {
        return TYPE_TIP;
    }
}
