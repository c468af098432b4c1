/*
 * Entry point for logging events. It drops events when no user session exists, attaches location
 * data, and forwards the events to each log service in mLogServices, which holds the API-backed
 * one. log fills in the last known location for events that lack geo data. logWithLocation first
 * asks for one fresh high-accuracy fix on a handler's thread, and logs either when that fix
 * arrives or after a 60-second timeout. The timeout path goes through log, so it falls back to the
 * last known location.
 */
package net.obriro.android.log;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.calrebex.android.util.ObjectHolder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.event.CBEvent;

public final class CBLogger {
    
    private static final boolean FORCE_LOCATION = true;
    
    /**
     * Milliseconds to wait for a fresh fix; used both as the expiration of the location request
     * and as the delay of the fallback runnable.
     */
    private static final int MAX_LOCATION_RETRIEVAL_DELAY = 60000;
    
    private static final class SingletonHolder {
        
        private static final CBLogger INSTANCE = new CBLogger();
        
    }
    
    private final CBApiManager mApiManager;
    
    private final CBLogService[] mLogServices;
    
    private CBLogger() {
        mApiManager = CBApiManager.getInstance();
        mLogServices = new CBLogService[] {
            CBApiLogService.getInstance()
        };
    }
    
    public static final CBLogger getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public final void initialize() {
        for (final CBLogService logService : mLogServices) {
            logService.initialize();
        }
    }
    
    public final void log(final CBEvent event) {
        log(new CBEvent[] { event });
    }
    
    public final void logWithLocation(final CBEvent event) {
        logWithLocation(new CBEvent[] { event });
    }
    
    public final void logWithLocation(final CBEvent event, final Handler handler) {
        logWithLocation(new CBEvent[] { event }, handler);
    }
    
    public final void log(final CBEvent[] events) {
        if (mApiManager.getUserSession() == null) {
            Log.w(CBApplication.LOG_TAG, "Trying to log event while not logged in");
            return;
        }
        final Location location = CBLocationManager.getInstance().getLastLocation();
        // NaN coordinates count as no location; events that already carry geo data keep it.
        if ((location != null) && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {
            for (final CBEvent event : events) {
                if (!event.hasGeoData()) {
                    event.setGeo(location);
                }
            }
        }
        for (final CBLogService logService : mLogServices) {
            logService.log(events);
        }
    }
    
    public final void logWithLocation(final CBEvent[] events) {
        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one.
        logWithLocation(events, new Handler());
    }
    
    public final void logWithLocation(final CBEvent[] events, final Handler handler) {
        if (mApiManager.getUserSession() == null) {
            Log.w(CBApplication.LOG_TAG, "Trying to log event while not logged in");
            return;
        }
        // A call from any thread other than the handler's is re-posted to that thread, so the
        // listener, the timeout and the final log all run on one thread.
        if ((handler != null) && (handler.getLooper().getThread().getId() != Thread.currentThread().getId())) {
            handler.post(new Runnable() {
                
                @Override
                public final void run() {
                    logWithLocation(events, handler);
                }
                
            });
            return;
        }
        // The holder serves as both lock and flag: it holds the timeout runnable until one of the
        // two outcomes logs, and the location callback logs only while the runnable is still set,
        // so the events are logged once.
        final ObjectHolder<Runnable> expirationRunnableHolder = new ObjectHolder<>();
        final CBLocationManager locationManager = CBLocationManager.getInstance();
        final LocationListener locationListener = new LocationListener() {
            
            @Override
            public final void onLocationChanged(final Location location) {
                synchronized (expirationRunnableHolder) {
                    final Runnable expirationRunnable = expirationRunnableHolder.getValue();
                    if (expirationRunnable != null) {
                        handler.removeCallbacks(expirationRunnable);
                        locationManager.stopLocationUpdates(this);
                        expirationRunnableHolder.setValue(null);
                        for (final CBEvent event : events) {
                            // A fresh fix overwrites any geo data the events already had.
                            event.setGeo(location);
                        }
                        log(events);
                    }
                }
            }
            
        };
        final Runnable expirationRunnable = new Runnable() {
            
            @Override
            public final void run() {
                synchronized (expirationRunnableHolder) {
                    // On timeout the update request is cancelled and the events go through log,
                    // which may still attach the last known location.
                    locationManager.stopLocationUpdates(locationListener);
                    expirationRunnableHolder.setValue(null);
                    log(events);
                }
            }
            
        };
        expirationRunnableHolder.setValue(expirationRunnable);
        // Asks for at most one update, with zero interval and displacement so the first fix is
        // delivered at once, on the handler's looper; the request expires at the same 60 seconds
        // as the fallback.
        locationManager.startLocationUpdates(
                new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setFastestInterval(0)
                        .setSmallestDisplacement(0)
                        .setExpirationTime(SystemClock.elapsedRealtime() + MAX_LOCATION_RETRIEVAL_DELAY)
                        .setNumUpdates(1), locationListener, handler.getLooper());
        handler.postDelayed(expirationRunnable, MAX_LOCATION_RETRIEVAL_DELAY);
    }
    
}
