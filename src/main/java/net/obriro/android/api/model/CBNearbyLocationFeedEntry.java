/*
 * Holds one nearby-location entry of the local feed: a reference position with accuracy, the
 * location itself, reverse-geocoded text and an online offers count. The entry moves between
 * components only through a Parcel. writeToParcel writes the six fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them in exactly that order. A new
 * field must therefore go in at the same position in both methods, or every value read after it
 * shifts. getType and getLayout return fixed constants, and toJSONObject returns null.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This class represents a nearby location entry in the locations feed.
 */
public final class CBNearbyLocationFeedEntry extends CBLocalFeedEntry {

	public static final Parcelable.Creator<CBNearbyLocationFeedEntry> CREATOR = new Parcelable.Creator<CBNearbyLocationFeedEntry>() {
		public CBNearbyLocationFeedEntry createFromParcel(final Parcel src) {
			return new CBNearbyLocationFeedEntry(src);
		}

		public CBNearbyLocationFeedEntry[] newArray(final int size) {
			return new CBNearbyLocationFeedEntry[size];
		}
	};

	private double mReferenceLocationLatitude;
	private double mReferenceLocationLongitude;
	private float mReferenceLocationAccuracy;
	private CBLocation mLocation;
	private String mReverseGeocodedLocation;
	private CBCount mOnlineOffersCount;

	/**
	 * Primary Constructor
	 */
	public CBNearbyLocationFeedEntry() {
		super();

		/* Instance variable initialization */
		mReferenceLocationLatitude = Double.NaN;
		mReferenceLocationLongitude = Double.NaN;
		mReferenceLocationAccuracy = Float.NaN;
		mLocation = null;
		mReverseGeocodedLocation = null;
		mOnlineOffersCount = null;

	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBNearbyLocationFeedEntry(final Parcel parcel) {
		// Only this class's fields come from the parcel, and nothing beyond the no-argument
		// super() is restored for the parent class.
		super();

		/* Set instance variables */
		mReferenceLocationLatitude = parcel.readDouble();
		mReferenceLocationLongitude = parcel.readDouble();
		mReferenceLocationAccuracy = parcel.readFloat();
		// mLocation and mOnlineOffersCount may be null, because writeParcelable and readParcelable
		// pass a null value through as null.
		mLocation = parcel.readParcelable(CBLocation.class.getClassLoader());
		mReverseGeocodedLocation = parcel.readString();
		mOnlineOffersCount = parcel.readParcelable(CBCount.class.getClassLoader());

	}

	public final double getReferenceLocationLatitude() {
		return mReferenceLocationLatitude;
	}

	public final void setReferenceLocationLatitude(final double referenceLocationLatitude) {
		mReferenceLocationLatitude = referenceLocationLatitude;
	}

	public final double getReferenceLocationLongitude() {
		return mReferenceLocationLongitude;
	}

	public final void setReferenceLocationLongitude(final double referenceLocationLongitude) {
		mReferenceLocationLongitude = referenceLocationLongitude;
	}

	public final float getReferenceLocationAccuracy() {
		return mReferenceLocationAccuracy;
	}

	public final void setReferenceLocationAccuracy(final float referenceLocationAccuracy) {
		mReferenceLocationAccuracy = referenceLocationAccuracy;
	}

	public final CBLocation getLocation() {
		return mLocation;
	}

	public final void setLocation(final CBLocation location) {
		mLocation = location;
	}

	public String getReverseGeocodedLocation() {
		// When the text is unset, this returns an empty string rather than null, so callers can
		// use it directly.
		return mReverseGeocodedLocation != null ? mReverseGeocodedLocation : "";
	}

	public void setReverseGeocodedLocation(String mReverseGeocodedLocation) {
		this.mReverseGeocodedLocation = mReverseGeocodedLocation;
	}

	public final CBCount getOnlineOffersCount() {
		return mOnlineOffersCount;
	}

	public final void setOnlineOffersCount(final CBCount onlineOffersCount) {
		mOnlineOffersCount = onlineOffersCount;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final int getType() {
		// The type is always the same constant, whatever values the fields hold.
		return TYPE_NEARBY_LOCATION;
	}

	@Override
	public final int getLayout() {
		return LAYOUT_NEARBY_LOCATION;
	}

	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeDouble(mReferenceLocationLatitude);
		dest.writeDouble(mReferenceLocationLongitude);
		dest.writeFloat(mReferenceLocationAccuracy);
		dest.writeParcelable(mLocation, flags);
		// This writes the raw field, which may be null, and not the getter's empty-string
		// substitute, so readString gives null back for an unset value.
		dest.writeString(mReverseGeocodedLocation);
		dest.writeParcelable(mOnlineOffersCount, flags);

	}

	@Override
	public final JSONObject toJSONObject() {
		return null;
	}

}
