/*
 * Adapts the SDK curated collection to the app's CBCollection contract and makes it parcelable.
 * Static helpers add or strip a fixed prefix to form collection ids that are unique across
 * collection kinds. The capability methods fix what the user may do: no renaming, no description
 * edits and no deleting, while usage reminders are allowed. Parceling writes image URLs as a
 * CBImagesUrls and locations as a counted parcelable array, converting SDK types that are not
 * already parcelable.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Location;

import org.json.JSONObject;

public class CBCuratedCollection extends CuratedCollection implements CBCollection {

    //
    //  Public static data
    //

    public static final Creator<CBCuratedCollection> CREATOR = new Creator<CBCuratedCollection>() {
        public CBCuratedCollection createFromParcel(Parcel in) {
            return new CBCuratedCollection(in);
        }

        public CBCuratedCollection[] newArray(int size) {
            return new CBCuratedCollection[size];
        }
    };

    /**
     * This prefix separates curated collection ids from the ids of other collection kinds.
     */
    public static final String UNIQUE_ID_PREFIX = "curated_collection_";

    /**
     * Returns null for a null or empty id. Otherwise it prepends the prefix, for example "42"
     * becomes "curated_collection_42".
     */
    public static final String getUniqueCollectionId(String collectionId) {
        return (collectionId != null && collectionId.length() > 0
                ? String.format("%1$s%2$s", UNIQUE_ID_PREFIX, collectionId) : null);
    }

    /**
     * Drops as many leading characters as the prefix has, without checking that they match it. For
     * example "curated_collection_42" gives "42".
     */
    public static final String parseUniqueCollectionId(String uniqueId) {
        return uniqueId.substring(UNIQUE_ID_PREFIX.length());
    }


    //
    //  Constructors
    //

    public CBCuratedCollection() {
    }

    public CBCuratedCollection(CuratedCollection curatedCollection) {
        super(curatedCollection);
    }

    public CBCuratedCollection(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * This constructor is protected, so a subclass can reuse it. The image URLs are read with the
     * CBImagesUrls class loader and cast, matching the way writeToParcel always writes that type
     * or null.
     */
    protected CBCuratedCollection(Parcel in) {
        setCuratedCollectionId(in.readString());
        setName(in.readString());
        setDescription(in.readString());
        setImageUrl((CBImagesUrls) in.readParcelable(CBImagesUrls.class.getClassLoader()));
        setCouponsCount(in.readInt());
        setPunchcardsCount(in.readInt());
        setHasLocationReminders(in.readByte() != 0);
        setSponsoredBy(in.readString());
        setBrandingImage(in.readString());
        setBrandingUrl(in.readString());
        setBrandingUrlExternalBrowser(in.readByte() != 0);
        setEndDate(in.readString());
        // A count of zero means no array follows, so locations become null. An empty location
        // array therefore comes back as null.
        int locationCount = in.readInt();
        if (locationCount > 0) {
            Location[] locations = new Location[locationCount];
            Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
            for (int ii = 0; ii < locationCount; ++ii) {
                locations[ii] = (Location) parcelables[ii];
            }
            setLocations(locations);
        } else {
            setLocations(null);
        }
    }

    /**
     * Builds the unique id from getId(), so the result is null whenever that id is null or empty.
     */
    @Override
    public final String getUniqueCollectionId() {
        return getUniqueCollectionId(getId());
    }

    @Override
    public final String getDeepLinkPath() {
        return CBDeepLink.PathSegment.CURATED.value;
    }

    /**
     * This and the next three capability answers are constants for every curated collection,
     * whatever its data.
     */
    @Override
    public final boolean canEditName() {
        return false;
    }

    @Override
    public final boolean canEditDescription() {
        return false;
    }

    @Override
    public final boolean canSetUsageReminder() {
        return true;
    }

    @Override
    public final boolean canDelete() {
        return false;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCuratedCollectionId());
        dest.writeString(getName());
        dest.writeString(getDescription());
        ImageUrls imageUrls = getImageUrl();
        // Null and existing CBImagesUrls values pass through unchanged. Any other ImageUrls is
        // wrapped in a new CBImagesUrls, so writeParcelable always receives a Parcelable or null.
        imageUrls = (imageUrls instanceof CBImagesUrls || imageUrls == null ? (CBImagesUrls) imageUrls : new CBImagesUrls(imageUrls));
        dest.writeParcelable((CBImagesUrls) imageUrls, 0);
        dest.writeInt(getCouponsCount());
        dest.writeInt(getPunchcardsCount());
        dest.writeByte((byte) (hasLocationReminders() ? 1 : 0));
        dest.writeString(getSponsoredBy());
        dest.writeString(getBrandingImage());
        dest.writeString(getBrandingUrl());
        dest.writeByte((byte) (isBrandingUrlExternalBrowser() ? 1 : 0));
        dest.writeString(getEndDate());
        Location[] locations = getLocations();
        int locationCount = locations != null ? locations.length : 0;
        dest.writeInt(locationCount);
        if (locationCount > 0) {
            Parcelable[] parcelables = new Parcelable[locationCount];
            for (int ii = 0; ii < locationCount; ++ii) {
                Location location = locations[ii];
                // Non-parcelable SDK locations are wrapped in CBLocation, so the array can be
                // written with writeParcelableArray and read back by the Parcel constructor.
                parcelables[ii] = location instanceof Parcelable ? (Parcelable) location : new CBLocation(location);
            }
            dest.writeParcelableArray(parcelables, flags);
        }
    }
}
