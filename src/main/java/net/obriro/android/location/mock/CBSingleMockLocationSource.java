/*
 * Hands out copies of one fixed reference location, stamped with current wall-clock time and, from
 * API 17, elapsed realtime nanos. Each getLocation call makes a new copy and remembers it.
 * getLastLocation returns that copy, or creates the first one if none exists yet.
 */
package net.obriro.android.location.mock;

import android.location.Location;
import android.os.SystemClock;

public final class CBSingleMockLocationSource implements CBMockLocationSource {

	private final Location mReferenceLocation;
	private Location mLastLocation;

	public CBSingleMockLocationSource(Location referenceLocation) {
		mReferenceLocation = referenceLocation;
	}

	@Override
	public final Location getLastLocation() {
		return (mLastLocation == null)? getLocation() : mLastLocation;
	}

	@Override
	public final Location getLocation() {
		mLastLocation = new Location(mReferenceLocation);
		mLastLocation.setTime(System.currentTimeMillis());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mLastLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		return mLastLocation;
	}
}
