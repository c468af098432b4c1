package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Market;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link Market} class.
 */
public final class CBMarket extends Market implements Parcelable {

	public static final Parcelable.Creator<CBMarket> CREATOR = new Parcelable.Creator<CBMarket>() {
		public CBMarket createFromParcel(final Parcel src) {
			return new CBMarket(src);
		}

		public CBMarket[] newArray(final int size) {
			return new CBMarket[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBMarket() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link Market} object.
	 * 
	 * @param market {@link Market}
	 */
	public CBMarket(final Market market) {
		super(market);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBMarket(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	public CBMarket(final Parcel parcel) {

		/* Set instance variables */
		setId(parcel.readString());
		// Reads id, name, latitude and longitude in the order writeToParcel writes them. The two
		// strings or the two doubles could be swapped without any runtime error.
		setName(parcel.readString());
		setLatitude(parcel.readDouble());
		setLongitude(parcel.readDouble());

	}

	public final int describeContents() {
		return 0;
	}

	/**
	 * Changing this order requires the same change in the Parcel constructor.
	 */
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeString(getId());
		dest.writeString(getName());
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());

	}

}
