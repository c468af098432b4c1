package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Organization;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link Organization} class.
 */
public final class CBOrganization extends Organization implements Parcelable {

	public static final Parcelable.Creator<CBOrganization> CREATOR = new Parcelable.Creator<CBOrganization>() {
		public CBOrganization createFromParcel(final Parcel src) {
			return new CBOrganization(src);
		}

		public CBOrganization[] newArray(final int size) {
			return new CBOrganization[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBOrganization() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link Organization} object.
	 * 
	 * @param organization {@link Organization}
	 */
	public CBOrganization(final Organization organization) {
		super(organization);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBOrganization(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBOrganization(final Parcel parcel) {

		/* Parcel variables */
		setId(parcel.readString());
		// Reads id, name and locations count in the order writeToParcel writes them. The two
		// strings could be swapped without any runtime error.
		setName(parcel.readString());
		setLocationsCount(parcel.readInt());

	}

	@Override
	public final int describeContents() {
		return 0;
	}

	/**
	 * This field order is the parcel format. Keep it in step with the Parcel constructor.
	 */
	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the Parcel */
		dest.writeString(getId());
		dest.writeString(getName());
		dest.writeInt(getLocationsCount());

	}

}
