/*
 * Wraps the SDK share status and its labels so Android can pass them between components as
 * Parcels. writeToParcel and the private Parcel constructor are mirror images: three counts are
 * written first, then the labels as a nested Parcelable, and the reader must consume them in that
 * same order. CREATOR is the entry point Android uses to rebuild an instance. The nested
 * CBShareLabels does the same for the nine label strings, so a status can carry its labels inside
 * one Parcel.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.ShareStatus;

import org.json.JSONObject;

public final class CBShareStatus extends ShareStatus implements Parcelable
{
    public CBShareStatus() {
        super();
    }
    
    public CBShareStatus(ShareStatus source) {
        super(source);
    }
    
    public CBShareStatus(JSONObject jo) {
        super(jo);
    }
    
    /**
     * Reached only through CREATOR. It reads posts, claims and bonus-day counts in the order
     * writeToParcel wrote them, then the labels.
     */
    private CBShareStatus(Parcel source) {
        super();
        
        setPostsCount(source.readInt());
        setClaimsCount(source.readInt());
        setBonusDaysCount(source.readInt());
        
        // A null written for the labels reads back as null. The cast holds because writeToParcel
        // only ever writes a Parcelable ShareLabels.
        Parcelable labelsParcelable = source.readParcelable(ShareLabels.class.getClassLoader());
        setShareLabels(labelsParcelable != null ? (ShareStatus.ShareLabels)labelsParcelable : null);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes are the wire format shared with the Parcel constructor. Changing the order
        // or the number of fields on one side shifts every later read on the other.
        dest.writeInt(getPostsCount());
        dest.writeInt(getClaimsCount());
        dest.writeInt(getBonusDaysCount());
        
        ShareLabels labels = getShareLabels();
        // Labels that are not already Parcelable are copied into a new CBShareLabels, so the
        // nested write always receives a Parcelable or null.
        dest.writeParcelable(labels != null
                ? (labels instanceof Parcelable ? (Parcelable)labels : new CBShareLabels(labels))
                : null, flags);
    }
    
    public static final Creator<CBShareStatus> CREATOR = new Creator<CBShareStatus>() {

        @Override
        public CBShareStatus createFromParcel(Parcel source) {
            return new CBShareStatus(source);
        }

        @Override
        public CBShareStatus[] newArray(int size) {
            return new CBShareStatus[size];
        }
        
    };
    
    public static final class CBShareLabels extends ShareStatus.ShareLabels implements Parcelable
    {
        public CBShareLabels() {
            super();
        }
        
        public CBShareLabels(ShareStatus.ShareLabels source) {
            super(source);
        }
        
        public CBShareLabels(JSONObject jo) {
            super(jo);
        }
        
        /**
         * Reads the nine strings in exactly the order writeToParcel below writes them. A null
         * string written with writeString comes back as null.
         */
        public CBShareLabels(Parcel source) {
            super();
            
            setTitle(source.readString());
            setHeader(source.readString());
            setGiveTrialButton(source.readString());
            setShareOptions(source.readString());
            setTrialsGiven(source.readString());
            setTrialsClaimed(source.readString());
            setBonusDays(source.readString());
            setShareSubject(source.readString());
            setShareMessage(source.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getTitle());
            dest.writeString(getHeader());
            dest.writeString(getGiveTrialButton());
            dest.writeString(getShareOptions());
            dest.writeString(getTrialsGiven());
            dest.writeString(getTrialsClaimed());
            dest.writeString(getBonusDays());
            dest.writeString(getShareSubject());
            dest.writeString(getShareMessage());
        }
        
        public static final Creator<CBShareLabels> CREATOR = new Creator<CBShareLabels>() {

            @Override
            public CBShareLabels createFromParcel(Parcel source) {
                return new CBShareLabels(source);
            }

            @Override
            public CBShareLabels[] newArray(int size) {
                return new CBShareLabels[size];
            }
            
        };
    }
}
