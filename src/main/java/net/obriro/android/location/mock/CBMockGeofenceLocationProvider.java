/*
 * Serves a fixed in-memory set of named coordinate points as geofence candidates, filtered by an
 * area. The static array is built once when the class loads and never changes.
 * getGeofenceableLocations walks the array in declaration order and keeps each point the area
 * reports as containing its latitude and longitude. Each point is an immutable Parcelable record,
 * so the same instances are handed out on every call and can be written to and rebuilt from a
 * Parcel.
 */
package net.obriro.android.location.mock;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.location.CBGeofenceLocationProvider;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofenceLocation;

/**
 * The table below is the only data source. Its first two entries share identical coordinates, so
 * any area containing one of them also returns the other.
 */
public final class CBMockGeofenceLocationProvider extends CBGeofenceLocationProvider {

	/** Fixed mock locations */
	private static final CBMockGeofenceLocation[] LOCATIONS = {
		// tampa gardens
		new CBMockGeofenceLocation("home", "Home", 45.629435, 25.597914),
		// Tampa Gardens
		new CBMockGeofenceLocation("tampa_gardens", "Tampa Gardens", 45.629435, 25.597914),
		// lavender
		new CBMockGeofenceLocation("lavender", "Lavender", 45.637548, 25.619635),
		// sante vie
		new CBMockGeofenceLocation("sante_vie", "Sante Vie", 45.637865, 25.619956),
		// carrefour
		new CBMockGeofenceLocation("carrefour", "Carrefour", 45.638246, 25.620852),
		// lidl
		new CBMockGeofenceLocation("lidl", "Lidl", 45.638546, 25.618803),
		// magnolia 
		new CBMockGeofenceLocation("magnolia", "Magnolia", 45.640917, 25.616448),
		// unicredit
		new CBMockGeofenceLocation("unicredit", "Unicredit Bank", 45.642210, 25.615359),
		// plusoptic
		new CBMockGeofenceLocation("plusoptic", "Plusoptic", 45.642235, 25.615571),
		// reiffeisen
		new CBMockGeofenceLocation("reiffeisen", "Reiffeisen", 45.642490, 25.616115),
		// penny
		new CBMockGeofenceLocation("penny", "Penny", 45.642713, 25.616979),
		// ing
		new CBMockGeofenceLocation("ing", "ING Bank", 45.642454, 25.618122),
		// greek restaurant
		new CBMockGeofenceLocation("greek_restaurant", "Greek Restaurant", 45.642156, 25.618350),
		// petrom
		new CBMockGeofenceLocation("petrom", "Petrom", 45.639516, 25.617491),
		// biserica neagra
		new CBMockGeofenceLocation("biserica_neagra", "Biserica Neagra", 45.640881, 25.587807),
		// honterus
		new CBMockGeofenceLocation("honterus", "Honterus", 45.640753, 25.587798),
		// turnul negru
		new CBMockGeofenceLocation("turnul_negru", "Turnul Negru", 45.641318, 25.585699),
		// mesota
		new CBMockGeofenceLocation("mesota", "Mesota", 45.654173, 25.609292),
		// pizza delicio
		new CBMockGeofenceLocation("pizza_delicio", "Pizza Delicio", 45.655658, 25.609581),
		// OSF
		new CBMockGeofenceLocation("osf", "OSF", 45.654784, 25.611134),
	};

	@Override
	public final Collection<? extends CBGeofenceLocation> getGeofenceableLocations(CBArea area) {
		// A new list is built on each call, so no two callers receive the same collection.
		Collection<CBMockGeofenceLocation> result = new ArrayList<CBMockGeofenceLocation>();
		for (CBMockGeofenceLocation location : LOCATIONS ) {
			// Containment is decided entirely by the area, which is given the point's latitude
			// first and longitude second.
			if ( area.contains(location.getLatitude(), location.getLongitude()) ) {
				result.add(location);
			}
		}
		// When nothing matches, null is returned rather than an empty collection, so callers must
		// check for null before iterating.
		return (result.size() > 0)? result : null;
	}

	/**
	 * Immutable value holder: all four fields are final and set once, either from the constructor
	 * arguments or from a Parcel.
	 */
	private static final class CBMockGeofenceLocation implements CBGeofenceLocation {

		private final String mId;
		private final String mName;
		private final double mLatitude;
		private final double mLongitude;

		public CBMockGeofenceLocation(String id, String name, double latitude, double longitude) {
			mId = id;
			mName = name;
			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		public final String getId() {
			return mId;
		}

		@Override
		public final String getName() {
			return mName;
		}

		@Override
		public final double getLatitude() {
			return mLatitude;
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}

		/**
		 * The interface's contract requires describeContents and writeToParcel.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes id, name, latitude and longitude in this exact order. The Parcel constructor
		 * reads them back in the same order, so any change must be made on both sides together.
		 */
		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mId);
			dest.writeString(mName);
			dest.writeDouble(mLatitude);
			dest.writeDouble(mLongitude);
		}

		private CBMockGeofenceLocation(Parcel in) {
			mId = in.readString();
			mName = in.readString();
			mLatitude = in.readDouble();
			mLongitude = in.readDouble();
		}

		/**
		 * Required by the Parcelable contract to rebuild instances; createFromParcel delegates to
		 * the private Parcel constructor.
		 */
		public static final Parcelable.Creator<CBMockGeofenceLocation> CREATOR =
			new Parcelable.Creator<CBMockGeofenceLocation>() {
				public CBMockGeofenceLocation createFromParcel(Parcel in) {
					return new CBMockGeofenceLocation(in);
				}
				public CBMockGeofenceLocation[] newArray(int size) {
					return new CBMockGeofenceLocation[size];
				}
			};
	}
}
