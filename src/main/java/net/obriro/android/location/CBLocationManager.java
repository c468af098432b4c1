/*
 * Central access point for device location and geofences. It combines a location service client,
 * an optional mock provider and the platform geofencing client. Each caller listener is wrapped in
 * a proxy kept in a registry, so every fix is recorded as a candidate newest location before it
 * reaches the caller, and so active requests can be moved between the real client and a mock
 * provider when one is set or cleared. The newest location is cached in memory and persisted
 * through the preferences manager, and getLastLocation compares timestamps to pick which fix to
 * return. Geofence changes go to the platform first; only on success is the database updated and a
 * geofences event posted to the worker handler, after which the caller's completion listener runs.
 */
package net.obriro.android.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.calrebex.android.play.services.LocationServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBGeofencesEvent;
import net.obriro.android.location.mock.CBMockLocationProvider;
import net.obriro.android.location.model.CBGeofence;

public class CBLocationManager
{

    /**
     * Lazy holder: the JVM initializes this nested class, and so builds the single instance, on
     * the first getInstance call, and class initialization makes that creation happen once even
     * across threads.
     */
    private static final class SingletonHolder
    {
        private static final CBLocationManager
            INSTANCE = new CBLocationManager();
    }

    // Forwards location updates to the wrapped listener after recording them
    // as the last known location.
    private static final class LocationListenerProxy
            implements LocationListener
    {

        /**
         * Receives each fix so it can be compared against the cached last location and possibly
         * replace it.
         */
        private final CBLocationManager
            mLocationManager;

        /**
         * Kept so the same request can be replayed when updates move to another provider.
         */
        private final LocationRequest
            mRequest;

        /**
         * Compared by reference in popLocationListener to find the proxy for a given caller
         * listener.
         */
        private final LocationListener
            listener;

        public LocationListenerProxy(
                CBLocationManager locationManager,
                LocationRequest request,
                LocationListener listener)
        {
            mLocationManager = locationManager;
            mRequest = request;
            this.listener = listener;
        }

        public final LocationRequest getLocationRequest()
        {
            return mRequest;
        }

        @Override
        public final void onLocationChanged(Location location)
        {
            // Recorded before forwarding, so a listener that calls getLastLocation from its
            // callback already sees this fix if it is newer.
            mLocationManager.setLastLocation(location);
            listener.onLocationChanged(location);
        }

    }

    /**
     * Holds the proxies for the listeners currently registered, in insertion order; each method is
     * synchronized on the registry.
     */
    private static final class LocationListenerProxyRegistry
    {

        private final CBLocationManager
            mLocationManager;

        private final Collection<LocationListenerProxy>
            mProxies;

        LocationListenerProxyRegistry(CBLocationManager locationManager)
        {
            mLocationManager = locationManager;
            mProxies = new LinkedList<>();
        }

        synchronized Collection<LocationListenerProxy>
        getProxies()
        {
            // Returns a read-only view of the live list rather than a copy, so later pushes and
            // pops show through it.
            return Collections.unmodifiableCollection(mProxies);
        }

        /**
         * Always adds a new proxy, even if the listener is already registered, so registering one
         * listener twice gives two proxies and needs two stop calls.
         */
        synchronized LocationListenerProxy pushLocationListener(
                LocationRequest request, LocationListener listener)
        {
            final LocationListenerProxy
                proxy = new LocationListenerProxy(
                        mLocationManager, request, listener);
            mProxies.add(proxy);
            return proxy;
        }

        synchronized LocationListenerProxy popLocationListener(
                LocationListener listener)
        {
            for (Iterator<LocationListenerProxy>
                         i = mProxies.iterator();
                 i.hasNext();)
            {
                final LocationListenerProxy proxy = i.next();
                // Matches by reference, not equals, and removes only the first match; null is
                // returned when the listener is not registered, which the stop methods treat as
                // nothing to do.
                if (proxy.listener == listener)
                {
                    i.remove();
                    return proxy;
                }
            }
            return null;
        }

        synchronized void clear()
        {
            // Drops the proxies without stopping their updates on any provider.
            mProxies.clear();
        }

    }

    public static final CBLocationManager
    getInstance()
    {
        return CBLocationManager.SingletonHolder.INSTANCE;
    }

    private final CBDatabase
        mDatabase;

    private final CBPreferencesManager
        mPreferencesManager;

    private final CBEventManager
        mEventManager;

    private final LocationServiceClient
        mLocationServiceClient;

    private final LocationListenerProxyRegistry
        mLocationListenerProxyRegistry;

    /**
     * Handler onto which geofence events are posted rather than broadcast inside the completion
     * callbacks.
     */
    private final Handler
        mWorkerHandler;

    private final GeofencingClient
        mGeofencingClient;

    /**
     * Newest fix seen so far, also persisted in preferences; starts as whatever preferences held.
     */
    private Location
        mLastLocation;

    /**
     * When non-null, all update requests go here instead of the location service client.
     */
    private CBMockLocationProvider
        mMockLocationProvider;

    private CBLocationManager()
    {
        final CBApplication
            application = (CBApplication)CBApplication.getInstance();

        mDatabase = CBDatabase.getInstance();
        mPreferencesManager = CBPreferencesManager.getInstance();
        mEventManager = CBEventManager.getInstance();
        mLocationListenerProxyRegistry =
                new LocationListenerProxyRegistry(this);
        mLocationServiceClient = new LocationServiceClient(application);
        mGeofencingClient = LocationServices.getGeofencingClient(application);
        mWorkerHandler = application.getWorkerHandler();

        mMockLocationProvider = null;
        // Restores the persisted location so getLastLocation has a fallback before any provider
        // supplies a fix.
        mLastLocation = mPreferencesManager.getLastLocation();
    }

    public final void
    connect()
    {
        // Clearing first means listeners registered before this call are forgotten: they are
        // neither stopped nor restarted by this class, and must be registered again to be moved on
        // a mock provider switch.
        mLocationListenerProxyRegistry.clear();
        mLocationServiceClient.connect();
    }

    public final ConnectionResult
    blockingConnect()
    {
        // Same clearing as connect, but waits for and returns the client's connection result.
        mLocationListenerProxyRegistry.clear();
        return mLocationServiceClient.blockingConnect();
    }

    public final boolean
    isConnected()
    {
        return mLocationServiceClient.isConnected();
    }

    public final void
    setMockLocationProvider(CBMockLocationProvider mockLocationProvider)
    {
        // Setting the same provider again is a no-op, which avoids stopping and restarting every
        // request.
        if (mMockLocationProvider == mockLocationProvider)
        {
            return;
        }

        final Collection<LocationListenerProxy>
            proxies = mLocationListenerProxyRegistry.getProxies();

        // With no registered proxies only the field changes; otherwise each request is stopped on
        // the old source and replayed on the new one.
        if (proxies.size() > 0)
        {
            if (mMockLocationProvider == null)
            {
                // The real client is only touched when connected, whereas a mock provider is
                // always called.
                if (mLocationServiceClient.isConnected())
                {
                    for (LocationListenerProxy proxy : proxies)
                    {
                        mLocationServiceClient.stopLocationUpdates(proxy);
                    }
                }
            }
            else
            {
                for (LocationListenerProxy proxy : proxies)
                {
                    mMockLocationProvider.stopLocationUpdates(proxy);
                }
            }
            if (mockLocationProvider == null)
            {
                if (mLocationServiceClient.isConnected())
                {
                    for (LocationListenerProxy proxy : proxies)
                    {
                        // Each proxy's stored request is replayed, so listeners keep the requests
                        // they registered with.
                        mLocationServiceClient.startLocationUpdates(
                                proxy.getLocationRequest(), proxy);
                    }
                }
            }
            else
            {
                for (LocationListenerProxy proxy : proxies)
                {
                    mockLocationProvider.startLocationUpdates(
                            proxy.getLocationRequest(), proxy);
                }
            }
        }

        // Assigned last so the stop loops above still address the previous provider.
        mMockLocationProvider = mockLocationProvider;
    }

    public final Location
    getLastLocation()
    {
        Location
            location = null;

        // A mock provider takes priority; the real client is only asked when connected, otherwise
        // location stays null here.
        if (mMockLocationProvider != null)
        {
            location = mMockLocationProvider.getLastLocation();
        }
        else if (isConnected())
        {
            location = mLocationServiceClient.getLastLocation();
        }

        // Example: cached fix at time 1000 and provider fix at 1200 returns the 1200 fix and
        // stores it; a provider fix at 900, or at 1000, or none, returns the cached 1000 fix.
        if (mLastLocation == null)
        {
            // With no cached value the provider's fix is returned as is, which may be null.
            setLastLocation(location);
        }
        else if (location == null)
        {
            location = mLastLocation;
        }
        else if (location.getTime() > mLastLocation.getTime())
        {
            setLastLocation(location);
        }
        else
        {
            location = mLastLocation;
        }

        return location;
    }

    // Stores and persists the location only if it is newer than the current one.
    private final void
    setLastLocation(Location location)
    {
        // A null cache is replaced by anything, including null; a null argument never replaces a
        // non-null cache, and equal timestamps keep the existing fix.
        if ((mLastLocation == null)
            || ((location != null)
                && (location.getTime() > mLastLocation.getTime())))
        {
            mLastLocation = location;
            mPreferencesManager.setLastLocation(mLastLocation);
        }
    }

    public final void
    startLocationUpdates(LocationRequest request, LocationListener listener)
    {
        // A null request or listener is ignored without registering anything.
        if ((request == null) || (listener == null))
        {
            return;
        }

        // The proxy is registered even when no source is started below, so a later mock provider
        // switch can start it.
        final LocationListenerProxy
            proxy =
                mLocationListenerProxyRegistry.pushLocationListener(
                    request, listener);

        if (mMockLocationProvider == null)
        {
            if (mLocationServiceClient.isConnected())
            {
                // Calls await on the returned result before returning, whereas the Async variant
                // returns straight after the start call.
                mLocationServiceClient.startLocationUpdates(
                    request, proxy).await();
            }
        }
        else
        {
            mMockLocationProvider.startLocationUpdates(request, proxy);
        }
    }

    public final void
    startLocationUpdatesAsync(LocationRequest request, LocationListener listener)
    {
        if ((request == null) || (listener == null))
        {
            return;
        }

        final LocationListenerProxy
            proxy =
                mLocationListenerProxyRegistry.pushLocationListener(
                        request, listener);

        if (mMockLocationProvider == null)
        {
            if (mLocationServiceClient.isConnected())
            {
                mLocationServiceClient.startLocationUpdates(request, proxy);
            }
        }
        else
        {
            mMockLocationProvider.startLocationUpdates(request, proxy);
        }
    }

    public final void
    startLocationUpdates(LocationRequest request, LocationListener listener, Looper looper)
    {
        if ((request == null) || (listener == null))
        {
            return;
        }

        // The looper is passed through to whichever source handles the request.
        final LocationListenerProxy
                proxy =
                mLocationListenerProxyRegistry.pushLocationListener(
                        request, listener);

        if (mMockLocationProvider == null)
        {
            if (mLocationServiceClient.isConnected())
            {
                mLocationServiceClient.startLocationUpdates(
                        request, proxy, looper).await();
            }
        }
        else
        {
            mMockLocationProvider.startLocationUpdates(request, proxy, looper);
        }
    }

    public final void
    stopLocationUpdates(LocationListener listener)
    {
        // Removed from the registry first; if the listener was never registered nothing else
        // happens.
        final LocationListenerProxy
            proxy = mLocationListenerProxyRegistry.popLocationListener(listener);

        if (proxy != null)
        {
            if (mMockLocationProvider == null)
            {
                if (mLocationServiceClient.isConnected())
                {
                    // As with starting, the real client is only told to stop when connected, and
                    // await is called on its result.
                    mLocationServiceClient.stopLocationUpdates(proxy).await();
                }
            }
            else
            {
                mMockLocationProvider.stopLocationUpdates(proxy);
            }
        }
    }

    public final void
    stopLocationUpdatesAsync(LocationListener listener)
    {
        final LocationListenerProxy
                proxy = mLocationListenerProxyRegistry.popLocationListener(listener);

        if (proxy != null)
        {
            if (mMockLocationProvider == null)
            {
                if (mLocationServiceClient.isConnected())
                {
                    mLocationServiceClient.stopLocationUpdates(proxy);
                }
            }
            else
            {
                mMockLocationProvider.stopLocationUpdates(proxy);
            }
        }
    }

    public final Collection<CBGeofence>
    getGeofences(Collection<CBGeofence> geofences)
    {
        // The cast selects the type-keyed database overload for a null type; the next overload
        // passes the given type boxed instead.
        return mDatabase.getGeofences((Integer)null, geofences);
    }

    public final Collection<CBGeofence>
    getGeofences(int type, Collection<CBGeofence> geofences)
    {
        return mDatabase.getGeofences(Integer.valueOf(type), geofences);
    }

    public final Collection<CBGeofence>
    getGeofences(String[] geofenceIds, Collection<CBGeofence> geofences)
    {
        return mDatabase.getGeofences(geofenceIds, geofences);
    }

    public final void
    addGeofence(
        final CBGeofence geofence,
        PendingIntent geofencePendingIntent,
        int initialTrigger,
        final boolean saveToDatabase,
        final OnCompleteListener<Void> onCompleteListener)
    {
        // A single-entry request; initialTrigger is passed straight to the builder.
        final GeofencingRequest
            geofencingRequest =
                new GeofencingRequest.Builder()
                    .addGeofence(geofence.toGeofence())
                    .setInitialTrigger(initialTrigger)
                    .build();

        // The database is written and an event posted only after the platform reports success, so
        // a failed registration leaves no stored row.
        mGeofencingClient
            .addGeofences(geofencingRequest, geofencePendingIntent)
            .addOnCompleteListener(
                new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        if (task.isSuccessful())
                        {
                            // When saveToDatabase is false the geofence is registered with the
                            // platform but not stored, yet the event is still posted.
                            if (saveToDatabase)
                            {
                                mDatabase.insertGeofence(geofence);
                            }

                            mWorkerHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void
                                    run()
                                    {
                                        mEventManager.broadcastEvent(
                                            new CBGeofencesEvent());
                                    }
                                });
                        }

                        // The caller is notified on both success and failure, after the database
                        // write, and receives the same task to inspect.
                        if (onCompleteListener != null)
                        {
                            onCompleteListener.onComplete(task);
                        }
                    }
                });
    }

    public final void
    addGeofences(
        final List<CBGeofence> geofences,
        PendingIntent geofencePendingIntent,
        int initialTrigger,
        final boolean saveToDatabase,
        final OnCompleteListener<Void> onCompleteListener)
    {
        // All geofences are converted in list order into one request, so one task reports the
        // outcome for the whole batch.
        final List<Geofence>
            geofenceList = new ArrayList<>(geofences.size());

        for (CBGeofence geofence : geofences)
        {
            geofenceList.add(geofence.toGeofence());
        }

        final GeofencingRequest
            geofencingRequest =
                new GeofencingRequest.Builder()
                    .addGeofences(geofenceList)
                    .setInitialTrigger(initialTrigger)
                    .build();

        mGeofencingClient
                .addGeofences(geofencingRequest, geofencePendingIntent)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>()
                        {
                            @Override
                            public void onComplete(Task<Void> task)
                            {
                                if (task.isSuccessful())
                                {
                                    if (saveToDatabase)
                                    {
                                        // The input CBGeofence list is stored, not the converted
                                        // platform objects.
                                        mDatabase.insertGeofences(geofences);
                                    }

                                    mWorkerHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public final void
                                                run()
                                                {
                                                    mEventManager.broadcastEvent(
                                                            new CBGeofencesEvent());
                                                }
                                            });
                                }

                                if (onCompleteListener != null)
                                {
                                    onCompleteListener.onComplete(task);
                                }
                            }
                        });
    }

    public final void
    removeGeofences(
        final List<String> geofenceIds,
        final OnCompleteListener<Void> onCompleteListener)
    {
        // Removal is by id on the platform; the same ids are deleted from the database only on
        // success, with no option to skip the database.
        mGeofencingClient
                .removeGeofences(geofenceIds)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>()
                        {
                            @Override
                            public final void
                            onComplete(Task<Void> task)
                            {
                                if (task.isSuccessful())
                                {
                                    // The id list is copied into an array sized to its length for
                                    // the database call.
                                    mDatabase.deleteGeofences(
                                            geofenceIds.toArray(new String[geofenceIds.size()]));

                                    mWorkerHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public final void
                                                run()
                                                {
                                                    mEventManager.broadcastEvent(
                                                            new CBGeofencesEvent());
                                                }
                                            });
                                }

                                if (onCompleteListener != null)
                                {
                                    onCompleteListener.onComplete(task);
                                }
                            }
                        });
    }

    public final void
    clearGeofences(
        PendingIntent geofencePendingIntent,
        final int type,
        final OnCompleteListener<Void> onCompleteListener)
    {
        // The platform removes every geofence registered with the given pending intent, while the
        // database side is cleared by type.
        mGeofencingClient
                .removeGeofences(geofencePendingIntent)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>()
                        {
                            @Override
                            public final void
                            onComplete(Task<Void> task)
                            {
                                if (task.isSuccessful())
                                {
                                    mDatabase.clearGeofences(type);

                                    mWorkerHandler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public final void
                                                run()
                                                {
                                                    mEventManager.broadcastEvent(
                                                            new CBGeofencesEvent());
                                                }
                                            });
                                }

                                if (onCompleteListener != null)
                                {
                                    onCompleteListener.onComplete(task);
                                }
                            }
                        });
    }

    public final void
    updateGeofencesStatus(String[] geofenceIds, int status)
    {
        // Unlike the other geofence methods, this writes the database directly on the calling
        // thread with no platform call, then posts the event.
        mDatabase.updateGeofencesStatus(geofenceIds, status);

        mWorkerHandler.post(
            new Runnable()
            {
                @Override
                public final void
                run()
                {
                    mEventManager.broadcastEvent(new CBGeofencesEvent());
                }
            });
    }

    public final void
    addLocationServiceListener(
            LocationServiceClient.LocationServiceListener listener)
    {
        // These listeners observe the location service client itself, not location fixes.
        mLocationServiceClient.addListener(listener);
    }

    public final void
    removeLocationServiceListener(
            LocationServiceClient.LocationServiceListener listener)
    {
        mLocationServiceClient.removeListener(listener);
    }

}
