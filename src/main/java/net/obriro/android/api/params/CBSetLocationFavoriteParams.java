/*
 * Makes the SDK's location-favorite request parameters Parcelable. The location is written first
 * as a CBLocation, then the favorite flag as one byte, and the Parcel constructor reads them in
 * that order. Any Location that is not already a CBLocation is copied into one before writing, so
 * reading back yields either a CBLocation or null.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.model.CBLocation;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.SetLocationFavoriteParams;

public final class CBSetLocationFavoriteParams extends SetLocationFavoriteParams implements Parcelable {

	public static final Parcelable.Creator<CBSetLocationFavoriteParams> CREATOR = new Parcelable.Creator<CBSetLocationFavoriteParams>() {

		@Override
		public CBSetLocationFavoriteParams createFromParcel(Parcel parcel) {
			return new CBSetLocationFavoriteParams(parcel);
		}

		@Override
		public CBSetLocationFavoriteParams[] newArray(int n) {
			return new CBSetLocationFavoriteParams[n];
		}
	};

	public CBSetLocationFavoriteParams() {
		super();
	}

	public CBSetLocationFavoriteParams(Parcel parcel) {
		setLocation((CBLocation) parcel.readParcelable(CBLocation.class.getClassLoader()));
		setFavorite(parcel.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Location location = getLocation();
		// Null stays null; otherwise the cast on the next line succeeds because by now the
		// location is a CBLocation.
		if (location != null && !(location instanceof CBLocation)) {
			location = new CBLocation(location);
		}
		out.writeParcelable((CBLocation) location, 0);
		// The flag is stored as byte 1 or 0, and the reader treats any nonzero byte as true.
		out.writeByte((byte) (isFavorite() ? 1 : 0));
	}
}
