/*
 * Location client that adds the LocationServices API to the inherited GoogleApiClient. It wraps
 * fused location updates, mock locations and geofence management. Each of these calls passes the
 * shared client and returns the library's PendingResult. Separately, it watches for
 * location-provider changes. A broadcast receiver is registered when the first listener is added
 * and unregistered when the last one is removed, and each change goes to a copy of the listener
 * list.
 */
package com.calrebex.android.play.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocationServiceClient extends BaseServiceClient {
	
	public static interface LocationServiceListener {
		void onProvidersChanged(Intent intent);
	}

	private final ArrayList<LocationServiceListener> mServiceListeners;
	private final FusedLocationProviderApi mLocationProvider;
	private final GeofencingApi mGeofencer;
	
	private LocationServiceEventsReceiver mLocationServiceReceiver;
	
	/**
	 * super calls initGoogleApiClientBuilder before the fields below are set, and that hook uses
	 * none of them.
	 */
	public LocationServiceClient(Context context) {
		super(context);
		
		// These are static entry points from LocationServices, and every call below supplies this
		// instance's client to them.
		mLocationProvider = LocationServices.FusedLocationApi;
		mGeofencer = LocationServices.GeofencingApi;
		
		mServiceListeners = new ArrayList<LocationServiceListener>();
	}
	
	@Override
	protected void initGoogleApiClientBuilder(GoogleApiClient.Builder builder) {
		builder.addApi(LocationServices.API);
	}
	
	public final void addListener(LocationServiceListener ln) {
		if (ln == null) {
			return;
		}
		
		synchronized (mServiceListeners) {
			// An empty list means no receiver is registered yet, so the first listener triggers
			// registration and skips the duplicate check.
			if (mServiceListeners.size() == 0) {
				mLocationServiceReceiver = new LocationServiceEventsReceiver();
				getContext().registerReceiver(mLocationServiceReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
			}
			else if (mServiceListeners.contains(ln)) {
				return;
			}
			mServiceListeners.add(ln);
		}
	}
	
	public final void removeListener(LocationServiceListener ln) {
		if (ln == null) {
			return;
		}
		
		synchronized (mServiceListeners) {
			// Unregisters only when this removal emptied the list and a receiver exists. Removing
			// an unknown listener changes nothing.
			if (mServiceListeners.remove(ln) && mServiceListeners.size() == 0 && mLocationServiceReceiver != null) {
				getContext().unregisterReceiver(mLocationServiceReceiver);
				mLocationServiceReceiver = null;
			}
		}
	}
	
	private final void onProvidersChangedAction(Intent intent) {
		// notify a copy so listeners may change while notifying
		List<LocationServiceListener> listenersClone = null;
		synchronized (mServiceListeners) {
			// Copying under the lock lets listeners add or remove themselves during the callback,
			// and delivery happens outside the lock.
			listenersClone = new ArrayList<> (mServiceListeners);
		}
		
		for (LocationServiceListener ln : listenersClone) {
			ln.onProvidersChanged(intent);
		}
	}
	
	public final Location getLastLocation() {
		// Returns the most recent fix the provider already has and does not request a new one.
		return mLocationProvider.getLastLocation(getGoogleApiClient());
   	}
	
	public final PendingResult<Status> startLocationUpdates(LocationRequest request, LocationListener listener) {
		// A null looper leaves the choice of callback thread to the library's default.
		return startLocationUpdates(request, listener, null);
  	}
	
	public final PendingResult<Status> startLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
		return mLocationProvider.requestLocationUpdates(getGoogleApiClient(), request, listener, looper);
	}
	
	public final PendingResult<Status> startLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
		// This variant delivers updates as intents instead of through a listener object.
		return mLocationProvider.requestLocationUpdates(getGoogleApiClient(), request, pendingIntent);
	}
	
	public final PendingResult<Status> stopLocationUpdates(LocationListener listener) {
		// Each stop overload removes only what was registered with the same listener or
		// PendingIntent.
		return mLocationProvider.removeLocationUpdates(getGoogleApiClient(), listener);
	}
	
	public final PendingResult<Status> stopLocationUpdates(PendingIntent pendingIntent) {
		return mLocationProvider.removeLocationUpdates(getGoogleApiClient(), pendingIntent);
	}
	
    public final PendingResult<Status> setMockEnabled(boolean enabled) {
    	// Mock mode must be enabled before setMockLocation has any effect.
    	return mLocationProvider.setMockMode(getGoogleApiClient(), enabled);
    }
   
    public final PendingResult<Status> setMockLocation(Location location) {
    	return mLocationProvider.setMockLocation(getGoogleApiClient(), location);
    }
    
    public final PendingResult<Status> addGeofence(Geofence fence, PendingIntent operation) {
    	// Wraps the single fence in a one-element list, so one fence takes the same path as a
    	// batch.
    	return addGeofences(Arrays.asList(fence), operation);
   	}
    
    public final PendingResult<Status> addGeofences(List<Geofence> fences, PendingIntent operation) {
    	return mGeofencer.addGeofences(getGoogleApiClient(), fences, operation);
	}
    
    public final PendingResult<Status> removeGeofence(String requestId) {
    	// Removing by request id targets the fences with matching ids. The PendingIntent overload
    	// removes every fence tied to that intent.
    	return removeGeofences(Arrays.asList(requestId));
    }
    
    public final PendingResult<Status> removeGeofences(List<String> requestIds) {
		return mGeofencer.removeGeofences(getGoogleApiClient(), requestIds);
	}
    
    public final PendingResult<Status> removeGeofences(PendingIntent operation) {
		return mGeofencer.removeGeofences(getGoogleApiClient(), operation);
	}
    
    private final class LocationServiceEventsReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only provider-change intents are forwarded, which matches the filter used at
			// registration.
			if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				onProvidersChangedAction(intent);
			}
		}
	}
}
