package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.LocationStoryItem;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link LocationStoryItem} class.
 */
public final class CBLocationStoryItem extends LocationStoryItem implements Parcelable {

	/**
	 * Rebuilds instances through the private parcel constructor, which restores only the image.
	 */
	public static final Parcelable.Creator<CBLocationStoryItem> CREATOR = new Parcelable.Creator<CBLocationStoryItem>() {
		public CBLocationStoryItem createFromParcel(final Parcel src) {
			return new CBLocationStoryItem(src);
		}

		public CBLocationStoryItem[] newArray(final int size) {
			return new CBLocationStoryItem[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBLocationStoryItem() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link LocationStoryItem} object.
	 * 
	 * @param locationStoryItem {@link LocationStoryItem}
	 */
	public CBLocationStoryItem(final LocationStoryItem locationStoryItem) {
		super(locationStoryItem);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBLocationStoryItem(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBLocationStoryItem(final Parcel parcel) {

		/* Set instance variables */
		setImage(parcel.readString());

	}

	public final int describeContents() {
		return 0;
	}

	/**
	 * Only the image string crosses the parcel. Any other LocationStoryItem state is lost on a
	 * round trip, and the parcel constructor must read exactly this one string.
	 */
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeString(getImage());

	}

}
