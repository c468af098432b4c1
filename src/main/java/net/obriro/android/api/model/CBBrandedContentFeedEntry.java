/*
 * Makes the SDK branded content feed entry parcelable and gives each instance a feed-wide id
 * through the CBFeedEntry contract. Every constructor takes a fresh value from
 * UNIQUE_ID_GENERATOR. That id is never written to the Parcel, so an unparcelled entry gets a new
 * id, not the one its source had. Image URLs travel as a nested CBImagesUrls Parcelable, with
 * foreign ImageUrls wrapped first.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.BrandedContentFeedEntry;
import net.obriro.sdk.model.ImageUrls;

import org.json.JSONObject;

public final class CBBrandedContentFeedEntry extends BrandedContentFeedEntry implements Parcelable, CBFeedEntry {
    /**
     * Set once per construction. Two entries built from the same data, whether by copy, JSON or
     * Parcel, still get different ids.
     */
    private final int mUniqueId;

    public static final Creator<CBBrandedContentFeedEntry> CREATOR = new Creator<CBBrandedContentFeedEntry>() {

        @Override
        public CBBrandedContentFeedEntry createFromParcel(Parcel parcel) {
            return new CBBrandedContentFeedEntry(parcel);
        }

        @Override
        public CBBrandedContentFeedEntry[] newArray(int i) {
            return new CBBrandedContentFeedEntry[i];
        }
    };

    public CBBrandedContentFeedEntry() {
        super();

        mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();
    }

    public CBBrandedContentFeedEntry(JSONObject jsonObject) {
        super(jsonObject);

        mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();
    }

    public CBBrandedContentFeedEntry(BrandedContentFeedEntry feedEntry) {
        super(feedEntry);

        mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();
    }

    private CBBrandedContentFeedEntry(Parcel parcel) {
        setId(parcel.readString());

        setType(parcel.readInt());
        setLayout(parcel.readInt());

        setPublishedAt(parcel.readString());
        setSortingScore(parcel.readString());

        setBrandedContentId(parcel.readString());

        setTitle(parcel.readString());
        setPreview(parcel.readString());

        // The CBImagesUrls class loader is needed to rebuild the nested image URLs written by
        // writeParcelable below.
        setImageUrl(parcel.<CBImagesUrls>readParcelable(CBImagesUrls.class.getClassLoader()));

        setUrl(parcel.readString());

        mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getUniqueId() {
        return mUniqueId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());

        dest.writeInt(getType());
        dest.writeInt(getLayout());

        dest.writeString(getPublishedAt());
        dest.writeString(getSortingScore());

        dest.writeString(getBrandedContentId());

        dest.writeString(getTitle());
        dest.writeString(getPreview());

        ImageUrls imageUrls = getImageUrl();
        // A null image or one that is already CBImagesUrls is written as is. writeParcelable
        // records null in a form that readParcelable turns back into null.
        if (imageUrls == null || imageUrls instanceof CBImagesUrls) {
            dest.writeParcelable((CBImagesUrls) imageUrls, 0);
        }
        else {
            // Other ImageUrls implementations are copied into CBImagesUrls so the reader always
            // finds a class it can rebuild.
            dest.writeParcelable(new CBImagesUrls(imageUrls), 0);
        }

        dest.writeString(getUrl());
    }
}
