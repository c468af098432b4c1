package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.Saving;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link OrganizationSavings} class.
 */
public class CBOrganizationSavings extends OrganizationSavings implements Parcelable {

	public static final Parcelable.Creator<CBOrganizationSavings> CREATOR = new Parcelable.Creator<CBOrganizationSavings>() {
		public CBOrganizationSavings createFromParcel(final Parcel src) {
			return new CBOrganizationSavings(src);
		}

		public CBOrganizationSavings[] newArray(final int size) {
			return new CBOrganizationSavings[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBOrganizationSavings() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link OrganizationSavings} object.
	 * 
	 * @param organizationSavings {@link OrganizationSavings}
	 */
	public CBOrganizationSavings(final OrganizationSavings organizationSavings) {
		super(organizationSavings);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBOrganizationSavings(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBOrganizationSavings(final Parcel parcel) {
		super();

		/* Parcel variables */
		setOrganizationId(parcel.readString());
		setOrganizationName(parcel.readString());

		// The count tells the reader whether a savings array follows. With 0, nothing more is
		// read.
		final int savingsCount = parcel.readInt();

		final Saving[] savings;

		if (savingsCount > 0) {

			// The loop runs to the written count, not parcels.length. Each entry was written as a
			// Saving that is also Parcelable, so the cast holds.
			final Parcelable[] parcels = parcel.readParcelableArray(CBSaving.class.getClassLoader());
			savings = new Saving[savingsCount];

			for (int i = 0; i < savingsCount; i++) {
				savings[i] = (Saving) parcels[i];
			}

		} else {
			// Empty and absent savings both come back as null, never as an empty array.
			savings = null;
		}

		setSavings(savings);

	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeString(getOrganizationId());
		dest.writeString(getOrganizationName());

		final Saving[] savings = getSavings();

		final int savingsCount = ArrayUtil.length(savings);

		// This count must equal the number of parcels written below. The reader casts exactly that
		// many.
		dest.writeInt(savingsCount);

		if (savingsCount > 0) {

			final Parcelable[] parcels = new Parcelable[savingsCount];

			for (int i = 0; i < savingsCount; i++) {

				final Saving saving = savings[i];

				// Savings that are already Parcelable go in as they are. Others are wrapped in
				// CBSaving so every entry can be written.
				if (saving instanceof Parcelable) {
					parcels[i] = (Parcelable) saving;
				} else {
					parcels[i] = new CBSaving(saving);
				}

			}

			dest.writeParcelableArray(parcels, flags);

		}

	}

}
