/*
 * Finds the organization location nearest the device and shows it in the inherited
 * location-details screen. Query params come from the intent, or from saved state after
 * recreation. On resume, if no location is shown yet, the params are filled with coordinates from
 * the params themselves, from a last fix under five minutes old, or from a single fresh
 * high-accuracy update, and are then passed to a loader that calls the API. The loader result is
 * handled through the main handler. On success the location goes to setLocation; on failure a
 * toast shows the first server error message or a generic string. The location manager's monitor
 * guards the pending location listener, and onPause drops that listener.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetClosestOrganizationLocationLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.params.CBGetClosestOrganizationLocationParams;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBClosestOrganizationLocationActivity extends CBLocationDetailsActivity {

    public static final String EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS = "CLOSEST_ORGANIZATION_LOCATION_PARAMS";
    /**
     * 300000 ms is five minutes; a last fix this old or older is rejected and a fresh one is
     * requested.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 300000L;
    
    /**
     * Singleton whose monitor also guards mPendingLocationListener between the location callback
     * and onPause.
     */
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
    
    private CBGetClosestOrganizationLocationParams mParams = null;
    
    /**
     * Listener waiting for a fresh fix, or null when none is pending; only the listener currently
     * stored here may continue the load.
     */
    private LocationListener mPendingLocationListener = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the params or saved instance state
        if(savedInstanceState == null) {
            final Intent intent = getIntent();
            mParams = intent.getParcelableExtra(EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS);
            // Without params there is nothing to query, so the screen closes.
            if(mParams == null) {
                Log.w(
                        LOG_TAG, 
                        String.format(
                                "Missing extra %1$s", 
                                EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS));
                finish();
                return;
            }
        }
        else {
            mParams = savedInstanceState.getParcelable(EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS);
        }
        
        mPendingLocationListener = null;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        
        // get location to load
        if(getLocation() == null) {
            // Loads only while the inherited screen has no location yet, so resuming after a
            // successful load does not query again.
            loadClosestOrganizationLocation(new CBGetClosestOrganizationLocationParams(mParams));
        }
    }
    
    @Override
    protected final void onPause() {
        super.onPause();
        
        // stop listening for location
        synchronized(mLocationManager) {
            // The callback may already have cleared the listener itself; holding the lock stops it
            // from being stopped and cleared twice while a fix is being handled.
            if(mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS, mParams);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        if(id == CBGetClosestOrganizationLocationLoader.LOADER_ID) {
            // These are the params placed in the bundle by loadClosestOrganizationLocation,
            // coordinates included.
            final CBGetClosestOrganizationLocationParams params = args.getParcelable(EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS);
            return new CBGetClosestOrganizationLocationLoader(this, params);
        }
        else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, final Object data) {
        final int id = loader.getId();
        
        // destroy the loader once it has delivered its data
        getSupportLoaderManager().destroyLoader(id);
        
        if(id == CBGetClosestOrganizationLocationLoader.LOADER_ID) {
            // The result is handled in a later main-thread message rather than inside the loader
            // callback.
            getMainHandler().post(new Runnable() {
                public final void run() {
                    onLoadClosestOrganizationLocationFinished((CBApiLoadResult<net.obriro.sdk.model.Location>)data);
                }
            });
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }
    
    /**
     * Shows progress, then makes sure the params hold coordinates before starting the loader.
     * Missing coordinates are NaN, and are filled from a recent last fix where possible. Otherwise
     * a one-shot listener is registered and the method returns early; that listener calls this
     * method again once coordinates are set. Progress is keyed by the loader class's hash code, so
     * the hide call in the result handler matches this show.
     */
    private final void loadClosestOrganizationLocation(final CBGetClosestOrganizationLocationParams params) {
        // update the ui
        showIndeterminateProgress(CBGetClosestOrganizationLocationLoader.class.hashCode());

        // ensure location coordinates are in the params
        if(Double.isNaN(params.getLatitude()) || Double.isNaN(params.getLongitude())) {
            // no location coordinates in params. attempt to use the last received location.
            final Location lastLocation = mLocationManager.getLastLocation();
            // For example, a fix 200000 ms old is used directly, while a fix 300000 ms old, or no
            // fix at all, triggers a fresh request.
            if(lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
                // don't have a location or last known location is too old. request to be notified when a new location is available.
                synchronized(mLocationManager) {
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public final void onLocationChanged(Location location) {
                            synchronized(mLocationManager) {
                                // stop listening for location
                                mLocationManager.stopLocationUpdatesAsync(this);
                                // If onPause cleared the listener or a newer one replaced it, this
                                // callback only stops its own updates and does not start a load.
                                if(mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    
                                    // put location coordinates in params
                                    params.setLatitude(location.getLatitude());
                                    params.setLongitude(location.getLongitude());
        
                                    // load the closest location
                                    getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadClosestOrganizationLocation(params);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    
                    // build location request for a single high accuracy location update, as fast as possible
                    final LocationRequest request = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(0L)
                            .setFastestInterval(0L)
                            .setSmallestDisplacement(0.0f)
                            .setNumUpdates(1);
                    GeoUtils.tryUpdateLocation(
                            request, 
                            mPendingLocationListener, 
                            3000L, 
                            Float.POSITIVE_INFINITY, 
                            true, 
                            true);
                }
                // No load starts yet; the listener resumes it once a fix arrives.
                return;
            }
            else {
                // put location coordinates in params
                params.setLatitude(lastLocation.getLatitude());
                params.setLongitude(lastLocation.getLongitude());
            }
        }
        
        // issue the api call using the loader
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CLOSEST_ORGANIZATION_LOCATION_PARAMS, params);
        // The ID is fixed, but onLoadFinished destroys the loader, so each call here issues a new
        // request.
        getSupportLoaderManager().initLoader(
                CBGetClosestOrganizationLocationLoader.LOADER_ID,
                args,
                this);
    }

    private final void onLoadClosestOrganizationLocationFinished(CBApiLoadResult<net.obriro.sdk.model.Location> result) {
        hideIndeterminateProgress(CBGetClosestOrganizationLocationLoader.class.hashCode());
        
        final HttpResponse<net.obriro.sdk.model.Location> response = result.getResult();
        // Only HTTP 200 counts as success; a 200 whose body object is null sets no location and
        // shows no message.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            final net.obriro.sdk.model.Location location = response.getObject();
            if(location != null) {
                onClosestOrganizationLocationLoaded(location);
            }
        }
        else {
            // The error body is decoded with the platform default charset, parsed as a JSON error
            // response, and its first error message is used for the toast.
            final byte[] respData = (response!=null ? response.getData() : null);
            final String resp = (respData != null && respData.length > 0 ? new String(respData) : null);
            String message = null;
            try {
                final JSONObject jsonObject = (resp != null ? new JSONObject(resp) : null);
                final ResponseError error = (jsonObject != null ? new ResponseError(jsonObject) : null);
                final ResponseError.Error[] errors = (error != null ? error.getErrors() : null);
                message = (errors!=null && errors.length>0 ? errors[0].getMessage() : null);
            }
            catch(final Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }
            Toast.makeText(
                    this, 
                    message!=null ? message : getString(R.string.KErrLoadingLocation), 
                    Toast.LENGTH_LONG)
                 .show();
        }
    }
    
    /**
     * Wraps the SDK location in the app's own model before passing it to the inherited screen.
     */
    private final void onClosestOrganizationLocationLoaded(net.obriro.sdk.model.Location sdkLocation) {
        // deliver the loaded location
        final CBLocation location = (sdkLocation != null ? new CBLocation(sdkLocation) : null);
        setLocation(location, false, Integer.MIN_VALUE);
    }
}
