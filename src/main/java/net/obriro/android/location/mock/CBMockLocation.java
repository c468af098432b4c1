/*
 * Extends the platform Location with an optional display name that survives copying and parceling.
 * The copy constructor carries the name over only when the source is also one of these objects;
 * otherwise the name starts as null. writeToParcel and the Parcel constructor flatten and restore
 * a fixed list of location fields, followed by the name.
 */
package net.obriro.android.location.mock;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public final class CBMockLocation extends Location implements Parcelable {

	private String mName;

	public CBMockLocation(Location source) {
		super(source);
		mName = (source instanceof CBMockLocation)?
				((CBMockLocation) source).mName :
				null;
	}

	public CBMockLocation(String provider) {
		super(provider);
		mName = null;
	}

	public final void setName(String name) {
		mName = name;
	}

	public final String getName() {
		return mName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getProvider());
		dest.writeLong(getTime());
		// Elapsed realtime nanos exist only from API 17. The reading constructor applies the same
		// check, so writer and reader must agree on it for the following fields to line up.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			dest.writeLong(getElapsedRealtimeNanos());
		}
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeDouble(getAltitude());
		dest.writeFloat(getSpeed());
		dest.writeFloat(getBearing());
		dest.writeFloat(getAccuracy());
		dest.writeBundle(getExtras());
		dest.writeString(mName);
	}

	protected CBMockLocation(Parcel in) {
		super(in.readString());
		setTime(in.readLong());
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			setElapsedRealtimeNanos(in.readLong());
		}
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		setAltitude(in.readDouble());
		setSpeed(in.readFloat());
		setBearing(in.readFloat());
		setAccuracy(in.readFloat());
		// The bundle is read with this class's loader so that any Parcelable values inside it can
		// be resolved.
		setExtras(in.readBundle(getClass().getClassLoader()));
		mName = in.readString();
	}

	public static final Parcelable.Creator<CBMockLocation> CREATOR =
			new Parcelable.Creator<CBMockLocation>() {
				public CBMockLocation createFromParcel(Parcel in) {
					return new CBMockLocation(in);
				}
				public CBMockLocation[] newArray(int size) {
					return new CBMockLocation[size];
				}
			};
}
