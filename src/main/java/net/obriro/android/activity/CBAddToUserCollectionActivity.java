/*
 * Adds one location to a user collection through an API loader, first asking the user to pick a
 * collection when none was passed in. The location extra is required; with no target collection a
 * selection dialog is shown, and its choice leads into addToUserCollection, which builds the
 * request params from the location id and collection id. Before loading, the params need
 * coordinates: a recent last-known fix is used, or else a single fresh fix is requested and its
 * listener re-enters addToUserCollection. The params survive recreation in the saved state, and
 * onResume restarts the request when params exist but no loader is running. Success returns
 * RESULT_OK with the location and the updated collection; every other path finishes with
 * RESULT_CANCELED.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBAddToUserCollectionLoader;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBAddToUserCollectionParams;
import net.obriro.android.fragment.dialog.CBSingleUserCollectionSelectionDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class CBAddToUserCollectionActivity extends CBBaseAuthenticatedActivity {

	// Extra constants

	public static final String EXTRA_LOCATION								= "LOCATION";
	/**
	 * Optional input naming the collection to add to; the same key carries the updated collection
	 * back in the result intent.
	 */
	public static final String EXTRA_TARGET_USER_COLLECTION					= "TARGET_USER_COLLECTION";
	
	/**
	 * Key shared by the saved-state bundle and the loader args bundle.
	 */
	private static final String EXTRA_ADD_TO_USER_COLLECTION_PARAMS			= "ADD_TO_USER_COLLECTION_PARAMS";
	
	// Constants
	
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5l * 60l * 1000l;
	
	// Fields - state
	
	private ProgressDialogFragment							mProgressDialogFragment;
	/**
	 * Non-null only while the selection dialog is live; the listener clears it on selection or
	 * dismissal, and onCreate reattaches it by tag after recreation.
	 */
	private CBSingleUserCollectionSelectionDialogFragment	mSingleUserCollectionSelectionDialogFragment;
	
	private CBLocation				mLocation;
	private CBUserCollection		mTargetUserCollection;
	
	/**
	 * Bridges the selection dialog back to this activity: a selection continues the add, a
	 * dismissal without one finishes.
	 */
	private final CBSingleUserCollectionSelectionDialogFragment.Listener mSingleUserCollectionSelectionDialogFragmentListener = new CBSingleUserCollectionSelectionDialogFragment.Listener() {

		@Override
		public void onSelection(CBUserCollection userCollection) {
			// Detached before dismissing so that any dismiss callback the fragment sends no longer
			// reaches onDismiss below, which would finish the activity.
			mSingleUserCollectionSelectionDialogFragment.setListener(null);
			mSingleUserCollectionSelectionDialogFragment.dismiss();
			mSingleUserCollectionSelectionDialogFragment = null;
			
			// A null selection is ignored there and nothing further happens.
			onSelectTargetCollectionFinished(userCollection);
		}

		@Override
		public void onDismiss() {
			mSingleUserCollectionSelectionDialogFragment = null;
			
			onSelectTargetCollectionCancelled();
		}
		
	};
	
	/**
	 * Shared singleton that also serves as the lock for every read and write of
	 * mPendingLocationListener.
	 */
	private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
	
	/**
	 * The one outstanding single-fix request, or null when none is pending; a fix whose listener
	 * has been replaced or cleared is ignored.
	 */
	private LocationListener mPendingLocationListener = null;
	
	/**
	 * Params of the request in progress; non-null once an add has started, and restored after
	 * recreation so onResume can reissue it.
	 */
	private CBAddToUserCollectionParams mAddToUserCollectionParams = null;
	
	// Lifecycle
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleVisibility(View.GONE);
		setBackgroundColor(Color.TRANSPARENT);
		
	    // A fresh start reads the intent extras; a recreated activity takes the same fields from
	    // the saved bundle instead.
	    if (savedInstanceState == null) {
	    	Intent intent = getIntent();
	    	
	    	mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
	    	mTargetUserCollection = intent.getParcelableExtra(EXTRA_TARGET_USER_COLLECTION);
	    	
	    	// The location is required because its id goes into the request and its name into the
	    	// dialog title.
	    	if (mLocation == null) {
	    		Log.e(LOG_TAG, String.format("%1$s - Extra '%2$s' not provided or empty! Finishing...", "CBAddToUserCollectionActivity", EXTRA_LOCATION));
	    		finish();
	    		return;
	    	}
	    	
	    	if (mTargetUserCollection == null) {
	    		selectTargetCollection();
	    	} else {
	    		addToUserCollection(null);
	    	}
	    } else {
	    	mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);
	    	mTargetUserCollection = savedInstanceState.getParcelable(EXTRA_TARGET_USER_COLLECTION);
			mAddToUserCollectionParams = savedInstanceState.getParcelable(EXTRA_ADD_TO_USER_COLLECTION_PARAMS);
			
			// The dialog fragment survives recreation but the listener field is a new object, so
			// it must be reattached by the same tag used when showing it.
			mSingleUserCollectionSelectionDialogFragment = (CBSingleUserCollectionSelectionDialogFragment) getSupportFragmentManager().findFragmentByTag("CBSingleUserCollectionSelectionDialogFragment");
			if (mSingleUserCollectionSelectionDialogFragment != null) {
				mSingleUserCollectionSelectionDialogFragment.setListener(mSingleUserCollectionSelectionDialogFragmentListener);
			}
	    }
		
		// Default outcome; only onAddedToUserCollection replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-issue the Add to User Collection call if params exist but no loader is running
		if (mAddToUserCollectionParams != null) {
			Loader<?> loader = getSupportLoaderManager().getLoader(CBAddToUserCollectionLoader.LOADER_ID);
			// Example: after onPause dropped a pending location fix, params are non-null but no
			// loader exists, so the add is restarted with the saved params.
			if (loader == null) {
				addToUserCollection(mAddToUserCollectionParams);
			}
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// Guards against the location callback touching the same field; stopping here drops the
		// pending fix, and onResume then requests a new one because the saved params still lack
		// coordinates.
		synchronized (mLocationManager) {
			if (mPendingLocationListener != null) {
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				mPendingLocationListener = null;
			}
		}
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(EXTRA_LOCATION, mLocation);
		outState.putParcelable(EXTRA_TARGET_USER_COLLECTION, mTargetUserCollection);
		outState.putParcelable(EXTRA_ADD_TO_USER_COLLECTION_PARAMS, mAddToUserCollectionParams);
	}
	
	// Loader.LoaderCallbacks
	
	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		if (id == CBAddToUserCollectionLoader.LOADER_ID) {
			// The params arrive under the same key addToUserCollection used when building
			// loaderArgs.
			CBAddToUserCollectionParams addToUserCollectionParams = args.getParcelable(EXTRA_ADD_TO_USER_COLLECTION_PARAMS);
			Loader<?> loader = new CBAddToUserCollectionLoader(this, addToUserCollectionParams);
			return loader;
		}
		
		return super.onCreateLoader(id, args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onLoadFinished(final Loader loader, Object data) {
		int loaderId = loader.getId();
		// Destroyed at once so onResume's getLoader check sees no loader and a later initLoader
		// with this id starts a new request instead of returning the cached result.
		getSupportLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBAddToUserCollectionLoader.LOADER_ID) {
			final CBApiLoadResult<UserCollection> result = (CBApiLoadResult<UserCollection>) data;
			// Posted to the main handler so that dismissing the dialog and finishing run after
			// this loader callback returns.
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onAddToUserCollectionFinished(result);
				}
			});
		} else {
			super.onLoadFinished(loader, data);
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		int loaderId = loader.getId();
		getSupportLoaderManager().destroyLoader(loaderId);
		
		super.onLoaderReset(loader);
	}
	
	// Private helpers
	
	/**
	 * Prompts user with fragment for selecting a User Collection
	 */
	private final void selectTargetCollection() {
		// Clears any previous choice so the request is built only from the new selection.
		mTargetUserCollection = null;
		
		if (mSingleUserCollectionSelectionDialogFragment != null) {
			mSingleUserCollectionSelectionDialogFragment.dismiss();
		}
		
		mSingleUserCollectionSelectionDialogFragment = new CBSingleUserCollectionSelectionDialogFragment();
		
		// Relies on mLocation being non-null, which onCreate ensures before calling this.
		mSingleUserCollectionSelectionDialogFragment.setTitle(String.format(getString(R.string.KSaveLocationToCollectionFmt), mLocation.getName()));
		mSingleUserCollectionSelectionDialogFragment.setPositiveButton(getString(R.string.KSave));
		mSingleUserCollectionSelectionDialogFragment.setNeutralButton(getString(R.string.KCancel));
		mSingleUserCollectionSelectionDialogFragment.setListener(mSingleUserCollectionSelectionDialogFragmentListener);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		// Must match the tag onCreate uses to find the dialog after recreation.
		final String tag = "CBSingleUserCollectionSelectionDialogFragment";
		transaction.add(mSingleUserCollectionSelectionDialogFragment, tag);
		transaction.commit();
	}
	
	private final void onSelectTargetCollectionFinished(CBUserCollection userCollection) {
		if (userCollection == null) {
			return;
		}
		
		mTargetUserCollection = userCollection;
		addToUserCollection(null);
	}
	
	private final void onSelectTargetCollectionCancelled() {
		finish();
	}
	
	/**
	 * With null params a new request is built from mLocation and mTargetUserCollection; non-null
	 * params are reused as they are, as on resume or after a location fix.
	 */
	private final void addToUserCollection(CBAddToUserCollectionParams addToUserCollectionParams) {
		// The progress dialog is created once and stays shown across re-entries, such as the call
		// made when a location fix arrives.
		if (mProgressDialogFragment == null) {
			mProgressDialogFragment = new ProgressDialogFragment();
			
			mProgressDialogFragment.setTitle(null);
			mProgressDialogFragment.setMessage(getString(R.string.KUpdatingCollection));
			mProgressDialogFragment.setCancelable(false);
			
			mProgressDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Lets the next call show a fresh dialog once this one is gone.
					mProgressDialogFragment = null;
				}
			});
			
			mProgressDialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
		}
		
		if (addToUserCollectionParams == null) {
			addToUserCollectionParams = new CBAddToUserCollectionParams();
			addToUserCollectionParams.setLocationIds(new String[] { mLocation.getId() });
			
			if (mTargetUserCollection != null) {
				addToUserCollectionParams.setCollectionId(mTargetUserCollection.getUserCollectionId());
			}
		}
		
		mAddToUserCollectionParams = addToUserCollectionParams;
		
		// Coordinates count as missing when either value is NaN.
		if (Double.isNaN(mAddToUserCollectionParams.getLatitude()) || Double.isNaN(mAddToUserCollectionParams.getLongitude())) {
			Location lastLocation = mLocationManager.getLastLocation();
			// Example: a last fix 240000 ms old is under the 300000 ms limit and is reused; no
			// fix, or one 300000 ms or older, triggers a fresh request.
			if (lastLocation == null || (GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS)) {
				synchronized (mLocationManager) {
					// Any earlier request is cancelled so at most one listener is pending.
					if (mPendingLocationListener != null) {
						mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
						mPendingLocationListener = null;
					}
					
					mPendingLocationListener = new LocationListener() {
						@Override
						public final void onLocationChanged(Location location) {
							synchronized(mLocationManager) {
								// Stopped on the first fix, matching the request's single update.
								mLocationManager.stopLocationUpdatesAsync(this);
								
								// A null field means onPause or a newer request already cleared
								// this listener, so the fix is ignored.
								if (mPendingLocationListener != null) {
									mPendingLocationListener = null;
									
									mAddToUserCollectionParams.setLatitude(location.getLatitude());
									mAddToUserCollectionParams.setLongitude(location.getLongitude());
									// The coordinates are now set, so this re-entry goes straight
									// to starting the loader.
									addToUserCollection(mAddToUserCollectionParams);
								}
							}
						}
					};
					
					LocationRequest locationRequest = new LocationRequest()
							.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
							.setInterval(0l)
							.setFastestInterval(0l)
							.setSmallestDisplacement(0f)
							.setNumUpdates(1);
					
					// Returns without starting the loader; the listener re-enters this method once
					// a fix arrives.
					GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, 2000l, Float.POSITIVE_INFINITY, true, true);
					return;
				}
			} else {
				addToUserCollectionParams.setLatitude(lastLocation.getLatitude());
				addToUserCollectionParams.setLongitude(lastLocation.getLongitude());
			}
		}
		
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable(EXTRA_ADD_TO_USER_COLLECTION_PARAMS, mAddToUserCollectionParams);
		
		// With this fixed id, initLoader reuses a loader that is still running rather than
		// starting a second request.
		getSupportLoaderManager().initLoader(CBAddToUserCollectionLoader.LOADER_ID, loaderArgs, this);
	}

	private final void onAddToUserCollectionFinished(CBApiLoadResult<UserCollection> result) {
		if (mProgressDialogFragment != null) {
			mProgressDialogFragment.dismiss();
		}

		HttpResponse<UserCollection> response = result.getResult();
		
		// A missing response or any status other than 200 counts as failure.
		if ((response == null) || (response.getCode() != HttpURLConnection.HTTP_OK)) {
			final byte[] data = (response != null) ? response.getData() : null;
			// An absent or empty body leaves responseText null, so the generic error message is
			// shown.
			final String responseText = ((data != null) && (data.length > 0)) ? new String(data) : null;
			String responseErrorMessage = null;
			
			// Any parse failure here is logged and falls back to the generic message.
			try {
				final JSONObject responseJson = (responseText != null) ? new JSONObject(responseText) : null;
				final ResponseError responseError = (responseJson != null) ? new ResponseError(responseJson) : null;
				final ResponseError.Error[] responseErrors = (responseError != null) ? responseError.getErrors() : null;
				// Only the first error's message is shown.
				responseErrorMessage = ((responseErrors != null) && (responseErrors.length > 0)) ? responseErrors[0].getMessage() : null;
			} catch (Throwable th) {
				Log.e(LOG_TAG, th.getMessage(), th);
			}

			if (isVisible()) {
				Toast.makeText(this, (responseErrorMessage != null) ? responseErrorMessage : getString(R.string.KErrAddingToCollection), Toast.LENGTH_LONG).show();
			}
			finish();
			return;
		}
		
		final UserCollection updatedUserCollection = response.getObject();
		// A 200 response with no object finishes with the default cancelled result.
		if (updatedUserCollection != null) {
			onAddedToUserCollection(updatedUserCollection);
		} else {
			finish();
		}
	}
	
	private final void onAddedToUserCollection(UserCollection updatedUserCollection) {
		// Wrapped in CBUserCollection so it can be placed in the result intent as a parcelable
		// extra.
		final CBUserCollection cbUpdatedUserCollection = new CBUserCollection(updatedUserCollection);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_LOCATION, mLocation);
		resultIntent.putExtra(EXTRA_TARGET_USER_COLLECTION, cbUpdatedUserCollection);
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
}
