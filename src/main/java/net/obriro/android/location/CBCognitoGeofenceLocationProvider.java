/*
 * Supplies geofenceable locations from the cached Cognito data and tells its listener when a sync
 * changes them. initialize registers for CBCognitoSyncEvent with the shared event manager and
 * uninitialize unregisters, so the two must be called in pairs. Events reach onCognitoSyncEvent
 * through the inner listener.
 */
package net.obriro.android.location;

import com.amazonaws.mobileconnectors.cognito.Record;
import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.obriro.android.cognito.CBCognitoManager;
import net.obriro.android.cognito.cache.CBCognitoCache;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.event.CBCognitoSyncEvent;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofenceLocation;

public class CBCognitoGeofenceLocationProvider extends CBGeofenceLocationProvider {

    /**
     * The same listener instance is used for registering and unregistering, which lets the
     * unregister call match.
     */
    private final EventListener mEventListener = new EventListener() {
        @Override
        public final void onEvent(Event event) {
            CBCognitoGeofenceLocationProvider.this.onEvent(event);
        }
    };

    private static final Class<? extends Event>[] EVENTS = new Class[] {
            CBCognitoSyncEvent.class,
    };


    @Override
    public void initialize() {
        super.initialize();
        CBEventManager.getInstance().registerListener(mEventListener, EVENTS);
    }

    @Override
    public void uninitialize() {
        super.uninitialize();
        CBEventManager.getInstance().unregisterListener(mEventListener, EVENTS);
    }

    @Override
    public final Collection<? extends CBGeofenceLocation> getGeofenceableLocations(CBArea area) {

        CBCognitoManager cm = CBCognitoManager.getInstance();
        // An uninitialized manager yields no cache, and the method then returns null.
        CBCognitoCache cache = cm.isInitialized() ? cm.getCache() : null;
        List<CBCognitoLocationData> locations = cache != null ? cache.getLocationsData() : null;

        // retail locations with a location reminder inside the given area
        Collection<CBCognitoLocationData> leftoverLocations = null;
        // The area is only dereferenced for locations that are retail and have a reminder.
        if((locations != null) && (locations.size() > 0)) {

            leftoverLocations = new ArrayList<>();
            for(CBCognitoLocationData location : locations) {
                if(location.hasLocationReminder() && location.isRetail()) {
                    if(area.contains(location.getLatitude(), location.getLongitude())) {
                        leftoverLocations.add(location);
                    }
                }
            }
        }

        // An empty result is reported as null: no cache, no locations and no matching location all
        // give null.
        return ((leftoverLocations != null) && (leftoverLocations.size() > 0)) ? leftoverLocations : null;
    }


    private final void onEvent(Event event) {
        if(event instanceof CBCognitoSyncEvent) {
            onCognitoSyncEvent((CBCognitoSyncEvent) event);
        }
    }

    private final void onCognitoSyncEvent(CBCognitoSyncEvent event) {
        if(event.successful) {
            String datasetName = event.syncTask.getDatasetName();
            // Only a dataset named "root" or one starting with "locations-" counts, and the null
            // check must come before startsWith.
            if((datasetName != null) && (datasetName.startsWith("locations-") || datasetName.equals("root"))) {
                List<Record> records = event.updatedRecords;
                // A successful sync that updated no records does not notify the listener.
                if((records != null) && (records.size() > 0)) {
                    notifyDatasetChanged();
                }
            }
        }
    }
}
