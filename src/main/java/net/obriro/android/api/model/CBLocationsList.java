/*
 * Lets a list of locations and advertisement groups travel through an Android Parcel.
 * writeToParcel writes the locations first and the advertisement groups second, each as a count
 * followed, when the count is above zero, by a parcelable array. The Parcel constructor, reached
 * through CREATOR, reads the two blocks back in that same order. A null array and an empty array
 * both write a count of 0 and both read back as null.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.AdvertisementGroup;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.LocationsList;

/**
 * This class adds parcelable capability to the {@link LocationsList} class.
 */
public final class CBLocationsList extends LocationsList implements Parcelable {

	public static final Parcelable.Creator<CBLocationsList> CREATOR = new Parcelable.Creator<CBLocationsList>() {
		public CBLocationsList createFromParcel(final Parcel src) {
			return new CBLocationsList(src);
		}

		public CBLocationsList[] newArray(final int size) {
			return new CBLocationsList[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBLocationsList() {
		super();
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	public CBLocationsList(final Parcel parcel) {

		/* Get Locations */
		final int locationsCount = parcel.readInt();
		if (locationsCount > 0) {
			// The CBLocation class loader is passed so the parcel can recreate the CBLocation
			// wrappers that writeToParcel may have put in place of plain Location objects.
			final Parcelable[] parcels = parcel.readParcelableArray(CBLocation.class.getClassLoader());
			final Location[] locations = new Location[locationsCount];

			for (int i = 0; i < locationsCount; i++) {
				// The cast holds because writeToParcel only writes Location instances, either as
				// they were or wrapped in CBLocation.
				locations[i] = (Location) parcels[i];
			}

			setLocations(locations);
		} else {
			// A count of 0 leaves no array in the parcel, so nothing more is read here, and the
			// locations become null even if an empty array was written.
			setLocations(null);
		}

		/* Get Advertisement Groups */
		final int advertisementGroupsCount = parcel.readInt();
		if (advertisementGroupsCount > 0) {
			final Parcelable[] parcels = parcel.readParcelableArray(CBAdvertisementGroup.class.getClassLoader());
			final AdvertisementGroup[] advertisementGroups = new AdvertisementGroup[advertisementGroupsCount];

			for (int i = 0; i < advertisementGroupsCount; i++) {
				advertisementGroups[i] = (AdvertisementGroup) parcels[i];
			}

			setAdvertisementGroups(advertisementGroups);
		} else {
			setAdvertisementGroups(null);
		}

	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		final Location[] locations = getLocations();
		// A null array counts as 0, for example, so only the int 0 is written and the reader skips
		// readParcelableArray.
		final int locationsCount = locations != null ? locations.length : 0;
		dest.writeInt(locationsCount);
		if (locationsCount > 0) {

			final Parcelable[] parcels = new Parcelable[locationsCount];

			for (int i = 0; i < locationsCount; i++) {

				final Location location = locations[i];

				// Elements that are already Parcelable are written unchanged, and the others are
				// copied into a CBLocation so that writeParcelableArray can accept them.
				if (location instanceof Parcelable) {
					parcels[i] = (Parcelable) location;
				} else {
					parcels[i] = new CBLocation(location);
				}

			}

			dest.writeParcelableArray(parcels, flags);

		}

		// This block has to come after the locations block, because the constructor reads the
		// parcel in that order.
		final AdvertisementGroup[] advertisementGroups = getAdvertisementGroups();
		final int advertisementGroupsCount = advertisementGroups != null ? advertisementGroups.length : 0;
		dest.writeInt(advertisementGroupsCount);
		if (advertisementGroupsCount > 0) {

			final Parcelable[] parcels = new Parcelable[advertisementGroupsCount];

			for (int i = 0; i < advertisementGroupsCount; i++) {

				final AdvertisementGroup advertisementGroup = advertisementGroups[i];

				if (advertisementGroup instanceof Parcelable) {
					parcels[i] = (Parcelable) advertisementGroup;
				} else {
					parcels[i] = new CBAdvertisementGroup(advertisementGroup);
				}

			}

			dest.writeParcelableArray(parcels, flags);

		}

	}

}
