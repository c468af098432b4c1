/*
 * Wraps the SDK curated-collection feed entry so it can be passed through an Android Parcel and
 * carries a per-instance unique id. Entries are built from an SDK entry or from JSON, or rebuilt
 * from a Parcel through CREATOR. The private Parcel constructor reads the fields back in exactly
 * the order writeToParcel writes them, with the image last as a nested parcelable. Every instance,
 * including one rebuilt from a Parcel, takes a fresh id from the counter shared through
 * CBFeedEntry.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CuratedCollectionFeedEntry;
import net.obriro.sdk.model.ImageUrls;

import org.json.JSONObject;

public final class CBCuratedCollectionFeedEntry
        extends CuratedCollectionFeedEntry
        implements CBFeedEntry {

    //
    // constructors
    //

    public CBCuratedCollectionFeedEntry() {
        super();
    }

    public CBCuratedCollectionFeedEntry(CuratedCollectionFeedEntry entry) {
        super(entry);
    }

    public CBCuratedCollectionFeedEntry(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Reachable only through CREATOR; the reads must stay in step with writeToParcel, because a
     * Parcel has no field names and one read out of place shifts every field after it.
     */
    private CBCuratedCollectionFeedEntry(Parcel in) {
        super();

        setId(in.readString());
        setType(in.readInt());
        setLayout(in.readInt());
        setPublishedAt(in.readString());
        setSortingScore(in.readString());
        setCuratedCollectionId(in.readString());
        setName(in.readString());
        setDescription(in.readString());
        setSponsoredBy(in.readString());

        // The image was written as a CBImagesUrls (or null), so it is read back with that class's
        // loader.
        CBImagesUrls image = in.readParcelable(CBImagesUrls.class.getClassLoader());
        setImageUrl(image);
    }

    //
    // positioning
    //

    private final int mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();

    /**
     * The id comes from the shared generator when the object is built, so a copy made by the
     * SDK-entry constructor or by a Parcel round trip gets a new id, not the source's.
     */
    @Override
    public int getUniqueId() {
        return mUniqueId;
    }


    //
    // implements Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeInt(getType());
        dest.writeInt(getLayout());
        dest.writeString(getPublishedAt());
        dest.writeString(getSortingScore());
        dest.writeString(getCuratedCollectionId());
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getSponsoredBy());

        ImageUrls image = getImageUrl();
        // Only a CBImagesUrls can be written as a Parcelable here, so an SDK-only image is wrapped
        // first; a null image skips the wrap and is written as a null parcelable.
        if (image != null && !(image instanceof CBImagesUrls)) {
            image = new CBImagesUrls(image);
        }
        dest.writeParcelable((CBImagesUrls) image, 0);
    }

    public static final Parcelable.Creator<CBCuratedCollectionFeedEntry> CREATOR=new Parcelable.Creator<CBCuratedCollectionFeedEntry>() {
        @Override
        public CBCuratedCollectionFeedEntry createFromParcel(Parcel source) {
            return new CBCuratedCollectionFeedEntry(source);
        }

        @Override
        public CBCuratedCollectionFeedEntry[] newArray(int size) {
            return new CBCuratedCollectionFeedEntry[size];
        }
    };
}
