package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.MapLabel;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link MapLabel} class.
 */
public final class CBMapLabel extends MapLabel implements Parcelable {

	public static final Parcelable.Creator<CBMapLabel> CREATOR = new Parcelable.Creator<CBMapLabel>() {
		public CBMapLabel createFromParcel(final Parcel src) {
			return new CBMapLabel(src);
		}

		public CBMapLabel[] newArray(final int size) {
			return new CBMapLabel[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBMapLabel() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link MapLabel} object.
	 * 
	 * @param mapLabel {@link MapLabel}
	 */
	public CBMapLabel(final MapLabel mapLabel) {
		super(mapLabel);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBMapLabel(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	public CBMapLabel(final Parcel parcel) {

		/* Set instance variables */
		setName(parcel.readString());
		// The read order must mirror writeToParcel: name, latitude, longitude, icon URL. Latitude
		// and longitude are both doubles, so swapping them goes unnoticed at runtime.
		setLatitude(parcel.readDouble());
		setLongitude(parcel.readDouble());
		setIconUrl(parcel.readString());

	}

	public final int describeContents() {
		return 0;
	}

	/**
	 * This field order is the parcel format. Keep it in step with the Parcel constructor.
	 */
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeString(getName());
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeString(getIconUrl());

	}

}
