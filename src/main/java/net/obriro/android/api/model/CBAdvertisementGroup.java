/*
 * Adds page index and absolute position to the SDK advertisement group, and lets the group and its
 * advertisements be sent as one Parcel. writeToParcel writes four ints and then a count followed
 * by the advertisement array. The Parcel constructor reads them back in the same order.
 * Advertisements that are not already Parcelable are wrapped as CBAdvertisement before writing, so
 * the reader can treat every element as an Advertisement.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Advertisement;
import net.obriro.sdk.model.AdvertisementGroup;

import org.json.JSONObject;

public final class CBAdvertisementGroup extends AdvertisementGroup implements Parcelable, CBLocationsListElement {
    /**
     * Integer.MIN_VALUE stands for "not placed yet" in every constructor except the Parcel one.
     */
    private int mAbsolutePosition;

    private int mPageIndex;

    public static final Creator<CBAdvertisementGroup> CREATOR = new Creator<CBAdvertisementGroup>() {
        @Override
        public CBAdvertisementGroup createFromParcel(Parcel parcel) {
            return new CBAdvertisementGroup(parcel);
        }

        @Override
        public CBAdvertisementGroup[] newArray(int i) {
            return new CBAdvertisementGroup[i];
        }
    };

    public CBAdvertisementGroup() {
        super();

        mPageIndex = Integer.MIN_VALUE;
        mAbsolutePosition = Integer.MIN_VALUE;
    }

    public CBAdvertisementGroup(AdvertisementGroup adsGroup) {
        super(adsGroup);

        // Only another CBAdvertisement group carries positions to copy. A plain AdvertisementGroup
        // has none, so both fields fall back to Integer.MIN_VALUE.
        mPageIndex = adsGroup instanceof CBAdvertisementGroup ? ((CBAdvertisementGroup) adsGroup).mPageIndex : Integer.MIN_VALUE;
        mAbsolutePosition = adsGroup instanceof CBAdvertisementGroup ? ((CBAdvertisementGroup) adsGroup).mAbsolutePosition : Integer.MIN_VALUE;
    }

    public CBAdvertisementGroup(JSONObject json) {
        super(json);

        mPageIndex = Integer.MIN_VALUE;
        mAbsolutePosition = Integer.MIN_VALUE;
    }

    /**
     * The order is page index, relative position, absolute position, timeout, advertisement count,
     * then the array. It must match writeToParcel exactly.
     */
    public CBAdvertisementGroup(Parcel parcel) {
        setPageIndex(parcel.readInt());

        setRelativePosition(parcel.readInt());
        setAbsolutePosition(parcel.readInt());

        setTimeout(parcel.readInt());

        Advertisement[] advertisements = null;
        int advertismentsCount = parcel.readInt();
        // A count of zero leaves the advertisements null. A group written with an empty array
        // therefore comes back with null rather than an empty array.
        if (advertismentsCount > 0) {
            // The CBAdvertisement class loader is passed so the elements, which are
            // CBAdvertisement or other Parcelables, can be rebuilt.
            Parcelable[] parcelables = parcel.readParcelableArray(CBAdvertisement.class.getClassLoader());
            advertisements = new Advertisement[advertismentsCount];
            for (int i = 0; i < advertismentsCount; i++) {
                advertisements[i] = (Advertisement) parcelables[i];
            }
        }
        setAdvertisements(advertisements);
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(getPageIndex());
        parcel.writeInt(getRelativePosition());
        parcel.writeInt(getAbsolutePosition());
        parcel.writeInt(getTimeout());

        Advertisement[] advertisements = getAdvertisements();
        // A null advertisement array is written as count 0 with no array after it. This matches
        // the reader, which skips the array read when the count is not positive.
        int advertisementsCount = advertisements != null ? advertisements.length : 0;

        parcel.writeInt(advertisementsCount);
        if (advertisementsCount > 0) {
            Parcelable[] parcelables = new Parcelable[advertisementsCount];
            for (int i = 0; i < advertisementsCount; i++) {
                Advertisement advertisement = advertisements[i];
                // Plain SDK advertisements are copied into CBAdvertisement because
                // writeParcelableArray accepts only Parcelables.
                parcelables[i] = advertisement instanceof Parcelable ? (Parcelable) advertisement : new CBAdvertisement(advertisement);
            }
            parcel.writeParcelableArray(parcelables, flags);
        }
    }

    // public interface

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int pageIndex) {
        mPageIndex = pageIndex;
    }

    public int getAbsolutePosition() {
        return mAbsolutePosition;
    }

    public void setAbsolutePosition(int absolutePosition) {
        mAbsolutePosition = absolutePosition;
    }
}
