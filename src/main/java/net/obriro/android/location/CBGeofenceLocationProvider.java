package net.obriro.android.location;

import java.util.Collection;

import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofenceLocation;

/**
 * Provides locations that can be geofenced.
 *
 */
public abstract class CBGeofenceLocationProvider {

    /**
     * Interface that receives notifications of changing geofenceable locations.
     */
    public interface Listener {

        /**
         * Called when the provider's geofenceable locations change.
         * @param provider the implementation that reports changing locations.
         */
        void onDatasetChanged(CBGeofenceLocationProvider provider);
    }


    /**
     * Holds one listener. Setting another replaces it, and null turns notifications off.
     */
    private Listener mListener = null;


    public final void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Subclasses call this when their locations change. The listener runs synchronously on the
     * calling thread.
     */
    protected final void notifyDatasetChanged() {
        if(mListener != null) {
            mListener.onDatasetChanged(this);
        }
    }


    /**
     * Initializes the provider.
     */
    public void initialize() {
        // Empty hook. Overrides call super first, as CBCognitoGeofenceLocationProvider does.
        ;
    }

    /**
     * Uninitializes the provider.
     */
    public void uninitialize() {
        ;
    }


    /**
     * Returns a Collection of geofenceable locations within the given area.
     */
    public abstract Collection<? extends CBGeofenceLocation> getGeofenceableLocations(CBArea area);
}
