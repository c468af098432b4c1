/*
 * Makes the SDK sponsors info parcelable, including its sponsor array. The display seconds are
 * written first, then a sponsor count, and only when that count is above zero the sponsors as a
 * Parcelable array. The Parcel constructor uses the count to decide whether there is an array to
 * read.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Sponsor;
import net.obriro.sdk.model.SponsorsInfo;

import org.json.JSONObject;

public final class CBSponsorInfo extends SponsorsInfo implements Parcelable
{
    public CBSponsorInfo() {
        super();
    }
    
    public CBSponsorInfo(SponsorsInfo source) {
        super(source);
    }
    
    public CBSponsorInfo(JSONObject jo) {
        super(jo);
    }
    
    protected CBSponsorInfo(Parcel source) {
        super();
        
        setDisplaySeconds(source.readInt());
        // The count comes before the array and decides whether an array follows at all.
        int sponsorCount = source.readInt();
        Sponsor[] sponsors = null;
        // With a count of zero no array was written and none is read, so sponsors stays null. An
        // empty array therefore comes back as null.
        if (sponsorCount > 0) {
            Parcelable[] parcels = source.readParcelableArray(CBSponsor.class.getClassLoader());
            sponsors = new Sponsor[sponsorCount];
            // The cast holds because writeToParcel puts only Parcelable Sponsor objects in the
            // array.
            for (int i = 0; i < sponsorCount; i++)
                sponsors[i] = (Sponsor)parcels[i];
        }
        setSponsors(sponsors);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getDisplaySeconds());
        Sponsor[] sponsors = getSponsors();
        int sponsorCount = ArrayUtil.length(sponsors);
        dest.writeInt(sponsorCount);
        // The array is written only when the count is positive, which matches the reader skipping
        // it on zero.
        if (sponsorCount > 0) {
            Parcelable[] parcels = new Parcelable[sponsorCount];
            for (int i = 0; i < sponsorCount; i++) {
                Sponsor s = sponsors[i];
                // Sponsors that are not already Parcelable are copied into a CBSponsor so the
                // array can be written.
                parcels[i] = (s instanceof Parcelable ? (Parcelable)s : new CBSponsor(s));
            }
            dest.writeParcelableArray(parcels, flags);
        }
    }
    
    public static final Creator<CBSponsorInfo> CREATOR = new Creator<CBSponsorInfo>() {

        @Override
        public CBSponsorInfo createFromParcel(Parcel source) {
            return new CBSponsorInfo(source);
        }

        @Override
        public CBSponsorInfo[] newArray(int size) {
            return new CBSponsorInfo[size];
        }
        
    };
}
