package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.MarketCenter;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link MarketCenter} class.
 */
public final class CBMarketCenter extends MarketCenter implements Parcelable {

	public static final Parcelable.Creator<CBMarketCenter> CREATOR = new Parcelable.Creator<CBMarketCenter>() {
		public CBMarketCenter createFromParcel(final Parcel src) {
			return new CBMarketCenter(src);
		}

		public CBMarketCenter[] newArray(final int size) {
			return new CBMarketCenter[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBMarketCenter() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link MarketCenter} object.
	 * 
	 * @param marketCenter {@link MarketCenter}
	 */
	public CBMarketCenter(final MarketCenter marketCenter) {
		super(marketCenter);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBMarketCenter(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBMarketCenter(final Parcel parcel) {

		/* Set instance variables */
		setId(parcel.readInt());
		// The order mirrors writeToParcel exactly. Id and market id are both ints, and radius and
		// alert radius are both floats, so a mismatch would silently swap values.
		setName(parcel.readString());
		setMarketId(parcel.readInt());
		setMarketName(parcel.readString());
		setLatitude(parcel.readDouble());
		setLongitude(parcel.readDouble());
		setRadius(parcel.readFloat());
		setAlertRadius(parcel.readFloat());
		// The flag travels as one byte: 1 for true, 0 for false. Any other byte reads back as
		// false.
		setIsMaster(parcel.readByte() == 1);

	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeInt(getId());
		dest.writeString(getName());
		dest.writeInt(getMarketId());
		dest.writeString(getMarketName());
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeFloat(getRadius());
		dest.writeFloat(getAlertRadius());
		// Keep this byte last. The constructor reads it after both radii.
		dest.writeByte((byte) (isMaster() ? 1 : 0));

	}

}
