/*
 * A local feed entry that holds a sponsors info block and tracks which sponsor is shown and which
 * was last logged. The two indexes are plain ints that callers move through the setters.
 * Parcelling writes the info, then the current index, then the last-logged index, and the private
 * constructor reads them in that order. Equality compares all three.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class CBSponsorsFeedEntry extends CBLocalFeedEntry
{
    private CBSponsorInfo mSponsorInfo;
    /**
     * Index into the sponsor array that is currently shown. It is -1 only for an entry built with
     * no info.
     */
    private int mCurrentSponsorIndex;
    /**
     * Index of the sponsor last logged. It starts at -1 in every constructor except the Parcel
     * one, which restores the saved value.
     */
    private int mLastLoggedSponsorIndex;
    
    public CBSponsorsFeedEntry() {
        super();
        mSponsorInfo = null;
        // With no sponsor info there is no current sponsor, so the index is -1.
        mCurrentSponsorIndex = -1;
        mLastLoggedSponsorIndex = -1;
    }
    
    public CBSponsorsFeedEntry(CBSponsorInfo sponsorInfo) {
        super();
        mSponsorInfo = sponsorInfo;
        // A new entry starts at the first sponsor, and nothing has been logged yet.
        mCurrentSponsorIndex = 0;
        mLastLoggedSponsorIndex = -1;
    }
    
    private CBSponsorsFeedEntry(Parcel source) {
        super();
        mSponsorInfo = source.readParcelable(CBSponsorInfo.class.getClassLoader());
        mCurrentSponsorIndex = source.readInt();
        mLastLoggedSponsorIndex = source.readInt();
    }

    public final CBSponsorInfo getSponsorInfo() {
        return mSponsorInfo;
    }

    public final void setSponsorInfo(CBSponsorInfo sponsorInfo) {
        mSponsorInfo = sponsorInfo;
        // Replacing the info resets the shown index to 0, so an index from the previous sponsor
        // list is not carried over. The last-logged index is left unchanged.
        setCurrentSponsorIndex(0);
    }

    public final int getCurrentSponsorIndex() {
        return mCurrentSponsorIndex;
    }

    public final void setCurrentSponsorIndex(int currentSponsorIndex) {
        mCurrentSponsorIndex = currentSponsorIndex;
    }
    
    public final int getLastLoggedSponsorIndex() {
        return mLastLoggedSponsorIndex;
    }

    public final void setLastLoggedSponsorIndex(int lastLoggedSponsorIndex) {
        mLastLoggedSponsorIndex = lastLoggedSponsorIndex;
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
        // Writes the fields in the order the private Parcel constructor reads them.
        dest.writeParcelable(mSponsorInfo, flags);
        dest.writeInt(mCurrentSponsorIndex);
        dest.writeInt(mLastLoggedSponsorIndex);
    }
    
    public static final Parcelable.Creator<CBSponsorsFeedEntry> CREATOR = new Parcelable.Creator<CBSponsorsFeedEntry>() {

        @Override
        public CBSponsorsFeedEntry createFromParcel(Parcel source) {
            return new CBSponsorsFeedEntry(source);
        }

        @Override
        public CBSponsorsFeedEntry[] newArray(int size) {
            return new CBSponsorsFeedEntry[size];
        }
        
    };
    
    @Override
    public boolean equals(Object other) {
        // Anything that is not a CBSponsorsFeedEntry, including null, is not equal.
        if (!(other != null && other instanceof CBSponsorsFeedEntry))
                return false;
        
        CBSponsorsFeedEntry o = (CBSponsorsFeedEntry)other;
        
        // Two null infos count as equal. Otherwise the comparison is delegated to
        // CBSponsorInfo.equals.
        if (mSponsorInfo == null) {
            if (o.mSponsorInfo != null)
                return false;
        } else if (!mSponsorInfo.equals(o.mSponsorInfo))
            return false;
        
        if (mCurrentSponsorIndex != o.mCurrentSponsorIndex)
            return false;
        
        if (mLastLoggedSponsorIndex != o.mLastLoggedSponsorIndex)
            return false;
        
        return true;
    }
    
    @Override
    public int getLayout() {
        return LAYOUT_SPONSORS;
    }
    
    @Override
    public int getType() {
        return TYPE_SPONSORS;
    }
}
