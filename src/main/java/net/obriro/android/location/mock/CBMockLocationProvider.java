/*
 * Delivers locations from a pluggable source to registered listeners on a single background
 * thread. Each start call wraps the request, listener and optional Handler in a client record,
 * recomputes a shared tick interval, starts the worker if none is running and wakes it. The worker
 * snapshots the clients and fetches one location per round. It delivers that location to each
 * client whose own interval has passed, drops expired or satisfied clients, then sleeps out the
 * tick. All shared state is guarded by the UPDATE_SYNC monitor, and the worker ends itself once no
 * clients remain.
 */
package net.obriro.android.location.mock;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.util.MathUtil;

/**
 * A mock location provider mimicking the Google Play Services location API
 */
public final class CBMockLocationProvider {

	/** Minimum update interval in milliseconds */
	private static final long MIN_UPDATE_INTERVAL = 1000;

	/** Synchronization object for location updates */
	private final Object UPDATE_SYNC = new Object();

	private final CBMockLocationSource mLocationSource;

	private final List<LocationUpdatesClient> mLocationUpdatesClients;

	/**
	 * Shared tick length in ms for the worker's sleep. It is set negative when there are no
	 * clients, which makes the wait loop skip.
	 */
	private long mUpdateInterval;

	private LocationUpdateThread mLocationUpdateThread;

	public CBMockLocationProvider(CBMockLocationSource locationSource) {
		mLocationSource = locationSource;
		mLocationUpdatesClients = new ArrayList<LocationUpdatesClient>(3);
		mUpdateInterval = MIN_UPDATE_INTERVAL;
		mLocationUpdateThread = null;
	}

	public final Location getLastLocation() {
		return mLocationSource.getLastLocation();
	}

	public void startLocationUpdates(LocationRequest request, LocationListener listener) {
		startLocationUpdates(request, listener, null);
	}

	/**
	 * A null looper means no Handler, so the worker calls the listener directly instead of posting
	 * to the looper's thread.
	 */
	public void startLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
		startLocationUpdates(
				new LocationUpdatesClient(request, listener,
						(looper != null)? new Handler(looper) : null));
	}

	private void startLocationUpdates(LocationUpdatesClient client) {
		synchronized ( UPDATE_SYNC ) {
			mLocationUpdatesClients.add(client);
			refreshUpdateInterval();

			// Only one worker runs at a time. The worker clears this field under the same lock
			// when it finds no clients, so a later start creates a fresh thread.
			if ( mLocationUpdateThread == null ) {
				mLocationUpdateThread = new LocationUpdateThread();
				mLocationUpdateThread.start();
			}
			// Wakes a worker waiting on the monitor so it recomputes its remaining sleep with the
			// new interval.
			UPDATE_SYNC.notify();
		}
	}

	public void stopLocationUpdates(LocationListener listener) {
		synchronized ( UPDATE_SYNC ) {
			for ( LocationUpdatesClient client : mLocationUpdatesClients ) {
				// Listeners are matched by identity, and only the first client for that listener
				// is removed. The break also stops iteration over the list that was just modified.
				if ( client.locationListener == listener ) {
					stopLocationUpdates(client);
					break;
				}
			}
		}
	}

	private void stopLocationUpdates(LocationUpdatesClient client) {
		synchronized ( UPDATE_SYNC ) {
			mLocationUpdatesClients.remove(client);
			refreshUpdateInterval();
			UPDATE_SYNC.notify();
		}
	}

	private final void refreshUpdateInterval() {
		synchronized ( UPDATE_SYNC ) {
			final int clientsCount = mLocationUpdatesClients.size();
			if ( clientsCount == 0 ) {
				// no client, move to waitable mode
				mUpdateInterval = Integer.MIN_VALUE;
			} else {
				if ( clientsCount == 1 ) {
					// a single client, interval is the client's interval
					mUpdateInterval = mLocationUpdatesClients.get(0).locationRequest.getInterval();
				} else {
					// multiple clients, interval is the greatest common divisor
					// of all client intervals
					mUpdateInterval = MathUtil.greatestCommonDivisor(
							mLocationUpdatesClients.get(0).locationRequest.getInterval(),
							mLocationUpdatesClients.get(1).locationRequest.getInterval());
					// Example: intervals of 4000 and 6000 give 2000, and a third client at 5000
					// brings the tick down to 1000, so one tick serves every client.
					for ( int i = 2; i < clientsCount; i++ ) {
						mUpdateInterval = MathUtil.greatestCommonDivisor(
								mUpdateInterval,
								mLocationUpdatesClients.get(i).locationRequest.getInterval());
					}
				}
				// Example: a single client asking for 500 ms is raised to 1000 ms. Each client is
				// still filtered by its own interval in the worker.
				mUpdateInterval = Math.max(MIN_UPDATE_INTERVAL, mUpdateInterval);
			}
		}
	}

	private static final class LocationUpdatesClient {

		public final LocationRequest locationRequest;
		public final LocationListener locationListener;
		public final Handler handler;

		/**
		 * Counts deliveries for comparison against the request's update limit. lastUpdatedAt uses
		 * the elapsedRealtime clock and starts at 0.
		 */
		public int updatesCount;
		/** Time of last update in milliseconds */
		public long lastUpdatedAt;

		public LocationUpdatesClient(LocationRequest locationRequest,
									 LocationListener locationListener,
									 Handler handler) {
			this.locationRequest = locationRequest;
			this.locationListener = locationListener;
			this.handler = handler;
			lastUpdatedAt = 0;
			updatesCount = 0;
		}
	}

	private final class LocationUpdateThread extends Thread {

		public LocationUpdateThread() {
			super("MockLocationProviderThread");
		}

		@Override
		public final void run() {
			// Reused each round. Iterating a copy lets stopLocationUpdates remove clients from the
			// live list during delivery.
			final List<LocationUpdatesClient> clientsSnapshot = new ArrayList<LocationUpdatesClient>();
			while ( true ) {
				synchronized ( UPDATE_SYNC ) {
					if ( mLocationUpdatesClients.size() > 0 ) {
						clientsSnapshot.clear();
						clientsSnapshot.addAll(mLocationUpdatesClients);
					} else {
						// Clearing the field under the lock before returning lets the next start
						// call spawn a new thread.
						mLocationUpdateThread = null;
						return;
					}
					final long currentTime = SystemClock.elapsedRealtime();
					// One location is fetched per round, and the same object is delivered to every
					// due client.
					final Location location = mLocationSource.getLocation();
					for ( LocationUpdatesClient client : clientsSnapshot ) {
						final LocationListener locationListener = client.locationListener;
						final LocationRequest locationRequest = client.locationRequest;
						final Handler handler = client.handler;

						// Expiration is compared against the elapsedRealtime timestamp taken at
						// the start of this round.
						if ( locationRequest.getExpirationTime() < currentTime ) {
							stopLocationUpdates(client);
							continue;
						}

						// A client is due once more than the smaller of its interval and fastest
						// interval has passed; for example, an interval of 5000 with a fastest
						// interval of 2000 makes it due after more than 2000 ms.
						final long requestInterval = Math.min(
								locationRequest.getInterval(), locationRequest.getFastestInterval());
						// Without a handler, the listener runs on this worker thread while the
						// monitor is held, so start and stop calls from other threads block until
						// it returns.
						if ( currentTime - client.lastUpdatedAt > requestInterval ) {
							// schedule for a call to the location listener on the appropriate thread
							if ( handler == null ) {
								// local thread
								locationListener.onLocationChanged(location);
							} else {
								// different thread, use a handler
								handler.post(new Runnable() {
									@Override
									public void run() {
										locationListener.onLocationChanged(location);
									}
								});
							}
							client.lastUpdatedAt = currentTime;
							client.updatesCount++;

							// if client satisfied the number of updates, stop updates
							if ( client.updatesCount >= locationRequest.getNumUpdates() ) {
								stopLocationUpdates(client);
							}
						}
					}

					// wait until the update interval has elapsed since this round started
					while ( mUpdateInterval > 0 ) {
						// Remaining sleep is measured from the round's start; for example, a 2000
						// ms tick after 150 ms of delivery waits 1850 ms. wait releases the
						// monitor, and after any notify the loop re-reads the interval, exiting at
						// once when it has gone negative.
						final long interval = mUpdateInterval - (SystemClock.elapsedRealtime() - currentTime);
						if ( interval > 0 ) {
							try {
								UPDATE_SYNC.wait(interval);
							} catch (InterruptedException e) {
								// don't respond to interrupt
							}
						} else {
							break;
						}
					}
				}
			}
		}
	}
}
