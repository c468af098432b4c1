package net.obriro.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.calrebex.android.play.services.LocationServiceClient;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

public abstract class CBBaseLocationAwareActivity extends CBBaseActivity {

	private CBLocationManager mLocationManager;
	private LocationServiceClient.LocationServiceListener mLocationServiceListener;
	private boolean mIsLocationAware; 

	/**
	 * Android Q+ requires a separate request for the background location permission. Avoid asking more than once.
	 */
	private static boolean sAskedForBackgroundPermission;

	public CBBaseLocationAwareActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Location awareness is on by default. Subclasses turn it off with setLocationAware.
		mIsLocationAware = true;
		mLocationManager = CBLocationManager.getInstance();
		mLocationServiceListener = new LocationServiceClient.LocationServiceListener() {
			@Override
			public final void onProvidersChanged(Intent intent) {
				CBBaseLocationAwareActivity.this.onProvidersChanged(intent);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mIsLocationAware) {
			mLocationManager.addLocationServiceListener(mLocationServiceListener);

			checkLocationService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mIsLocationAware) {
			mLocationManager.removeLocationServiceListener(mLocationServiceListener);
		}
	}

	/**
	 * Indicates whether the current activity desires to be notified for location related events and state.
	 *
	 */
	protected final void setLocationAware(boolean locationAware) {
		// Registration changes at once only while visible. Otherwise onResume and onPause apply
		// the new setting.
		if (mIsLocationAware != locationAware) {
			mIsLocationAware = locationAware;

			if (isVisible()) {
				if (mIsLocationAware) {
					mLocationManager.addLocationServiceListener(mLocationServiceListener);
				} else {
					mLocationManager.removeLocationServiceListener(mLocationServiceListener);
				}
			}
		}
	}

	/**
	 * Receives location provider status change events.
	 */
	public final void onProvidersChanged(Intent intent) {
		checkLocationService();
	}

	/**
	 * Checks the availability of the location service and start the activity that guides
	 * the user to enable it if it is not available.
	 */
	protected final void checkLocationService() {

		// check that the user has enabled the location subsystem (mode 1)
		if (!GeoUtils.isLocationServiceAvailable(this)) {
			// Checked in order: location service, then permission, then background permission.
			// Each failure launches one guide screen and stops.
			showLocationServicesActivity(1);
			return;
		}

		// check that the user has granted the location permission (mode 2)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!GeoUtils.hasLocationPermission()) {
				showLocationServicesActivity(2);
				return;
			}

			// Android Q+ needs the background location permission to be requested separately (mode 3)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
					!sAskedForBackgroundPermission) {

				final UserSession userSession = CBApiManager.getInstance().getUserSession();
				// The session may be absent here, so both values are null-checked.
				final UserDetails userDetails = (null != userSession) ? userSession.getUserDetails() : null;

				// only bother if the app needs it and the user isn't opted out
				if ((null != userDetails) && userDetails.isLocationAlertEnabled() &&
						userDetails.hasLocationReminders() && !GeoUtils.hasBackgroundLocationPermission()
						&& CBPreferencesManager.getInstance().shouldAskBackgroundLocationPermission()) {

					showLocationServicesActivity(3);
					// Set only after the screen is launched, so the background request is made at
					// most once per process.
					sAskedForBackgroundPermission = true;
				}
			}
		}
	}

	/**
	 * Launches the activity that guides the user to enable location services in the given mode.
	 *
	 */
	private final void showLocationServicesActivity(int mode) {
		final Intent intent = new Intent(this, CBLocationServicesActivity.class);
		intent.putExtra("MODE", mode);
		// SINGLE_TOP stops repeated checks on resume or provider change from stacking copies of
		// the guide screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

}
