/*
 * Shows the saved geofences on a Google map, with a pin and a see-through circle for each one. A
 * reload happens when the map becomes ready, on each resume once the map exists, and on every
 * geofences event. Each reload runs a loader that reads the geofences from the location manager in
 * the background. The result replaces the held set, and the map is then cleared and redrawn. The
 * camera zooms to fit the geofences only when the previous set was empty, so later refreshes keep
 * the user's view.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.loader.content.Loader;

import com.calrebex.android.event.Event;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.event.CBGeofencesEvent;
import net.obriro.android.loader.CBBaseLoader;
import net.obriro.android.loader.CBLoadResult;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofence;

public final class CBActiveGeofencesFragment extends CBBaseMapFragment {

    private static final int DEFAULT_GEOFENCE_CIRCLE_COLOR = CBColors.PEACH;
    private static final int ENTERED_GEOFENCE_CIRCLE_COLOR = CBColors.BLUE;
    private static final int SLC_GEOFENCE_CIRCLE_COLOR = CBColors.GREEN;

    /**
     * Pin hues are taken from the circle colours in the static block below, so each pin matches
     * its circle. defaultMarker expects a hue in degrees, and colorToHSL writes the hue, in the
     * range 0 to 360, into index 0.
     */
    private static final float DEFAULT_PIN_HUE;
    private static final float ENTERED_GEOFENCE_PIN_HUE;
    private static final float SLC_PIN_HUE;

    static {
        // One scratch array is reused for all three conversions, and only the hue slot is read
        // each time.
        final float[] hsl = new float[3];
        ColorUtils.colorToHSL(DEFAULT_GEOFENCE_CIRCLE_COLOR, hsl);
        DEFAULT_PIN_HUE = hsl[0];

        ColorUtils.colorToHSL(ENTERED_GEOFENCE_CIRCLE_COLOR, hsl);
        ENTERED_GEOFENCE_PIN_HUE = hsl[0];

        ColorUtils.colorToHSL(SLC_GEOFENCE_CIRCLE_COLOR, hsl);
        SLC_PIN_HUE = hsl[0];
    }

    /**
     * The geofences currently drawn. Whether this set is empty before a load decides whether the
     * camera zooms. Entries equal under equals collapse into one.
     */
    private Set<CBGeofence> mGeofences;

    /**
     * Stays null until onMapReady runs. updateMarkers dereferences it, so loads must not start
     * before the map exists.
     */
    private GoogleMap mGoogleMap;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeofences = new HashSet<>();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // On the first resume the map is usually not ready yet, and onMapReady starts the first
        // load instead.
        if (mGoogleMap != null) {
            loadGeofences();
        }
    }

    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        if (id == GeofencesLoader.LOADER_ID) {
            return new GeofencesLoader(getActivity());
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    protected final View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_active_geofences, container, false);
    }

    @Override
    protected final void onMapReady(final GoogleMap googleMap) {
        super.onMapReady(googleMap);
        mGoogleMap = googleMap;
        loadGeofences();
    }

    @Override
    protected final int getMapViewId() {
        return R.id.map;
    }

    @Override
    protected final Class<? extends Event>[] getHandledEvents() {
        return EVENTS;
    }

    @Override
    public final void onEvent(final Event event) {
        if (event instanceof CBGeofencesEvent) {
            onGeofencesEvent((CBGeofencesEvent) event);
        }
        else {
            super.onEvent(event);
        }
    }

    @SuppressWarnings("unused")
    private void onGeofencesEvent(final CBGeofencesEvent event) {
        loadGeofences();
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        final int id = loader.getId();
        // Destroying the loader after each result makes the next initLoader build a new loader
        // that loads again, instead of handing back the cached result.
        getLoaderManager().destroyLoader(id);
        if (id == GeofencesLoader.LOADER_ID) {
            onLoadGeofencesFinished((CBLoadResult<Collection<CBGeofence>>) data);
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public final void onLoaderReset(final Loader loader) {
        final int id = loader.getId();
        getLoaderManager().destroyLoader(id);
    }

    private void loadGeofences() {
        // Events can arrive on any thread, but LoaderManager must be used on the main thread, so
        // off-thread calls re-post themselves to the main handler and run again there.
        if (Thread.currentThread().getId() != getMainHandler().getLooper().getThread().getId()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadGeofences();
                }
            });
        }
        else {
            getLoaderManager().initLoader(GeofencesLoader.LOADER_ID, null, this);
        }
    }

    private void onLoadGeofencesFinished(final CBLoadResult<Collection<CBGeofence>> result) {
        // This is computed before clear(), so it is true on the first load or after an empty
        // result. Example: the set is empty and 3 geofences load, so the camera zooms. A later
        // reload returns 4, and the camera stays where it is.
        final boolean zoomToFit = mGeofences.size() == 0;
        mGeofences.clear();
        final Collection<CBGeofence> results = result.getResult();
        // A null or empty result leaves the set empty. The map is then cleared with nothing drawn,
        // and the next load will zoom.
        if (results != null && results.size() > 0) {
            mGeofences.addAll(results);
        }

        updateMarkers(zoomToFit);
    }

    private void updateMarkers(final boolean zoomToFit) {
        // Removes every marker and circle, so each refresh redraws the whole set from scratch.
        mGoogleMap.clear();
        final CBArea geofencesArea = new CBArea();
        for (final CBGeofence geofence : mGeofences) {
            final double latitude   = geofence.getLatitude();
            final double longitude  = geofence.getLongitude();
            final LatLng position   = new LatLng(latitude, longitude);
            final int type          = geofence.getType();
            final CBGeofence.Status status  = geofence.getStatus();
            // type 2 is drawn with the SLC colors
            final float pinHue      = type == CBGeofence.TYPE_SIGNIFICANT_LOCATION_CHANGE ? SLC_PIN_HUE : status == CBGeofence.Status.ENTERED ? ENTERED_GEOFENCE_PIN_HUE : DEFAULT_PIN_HUE;
            // The significant-location-change type wins over status, and ENTERED colours apply
            // only to other types. Everything else gets the default colours.
            final int circleColor   = type == CBGeofence.TYPE_SIGNIFICANT_LOCATION_CHANGE ? SLC_GEOFENCE_CIRCLE_COLOR : status == CBGeofence.Status.ENTERED ? ENTERED_GEOFENCE_CIRCLE_COLOR : DEFAULT_GEOFENCE_CIRCLE_COLOR;

            mGoogleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.defaultMarker(pinHue)).title(geofence.getName()));
            // Masking with 0x3FFFFFFF keeps the RGB and clears the top two alpha bits. An opaque
            // 0xFF alpha becomes 0x3F, about 25% opacity, while the stroke keeps the full colour.
            mGoogleMap.addCircle(new CircleOptions().center(position).radius(geofence.getRadius()).fillColor(circleColor & 0x3FFFFFFF).strokeColor(circleColor).strokeWidth(3));

            if (zoomToFit) {
                geofencesArea.include(latitude, longitude);
            }
        }

        if (zoomToFit) {
            // Fits the collected bounds with 250 px padding, animated over 500 ms with no
            // completion callback.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(geofencesArea.toLatLngBounds(), 250), 500, null);
        }
    }

    /**
     * The event types passed to the base class through getHandledEvents, so that onEvent receives
     * geofence changes.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[] {CBGeofencesEvent.class};

    /* Geofences Loader */
    private static final class GeofencesLoader extends CBBaseLoader<Collection<CBGeofence>> {

        /**
         * Taken from the class's runtime hash code, so the value can differ between runs. It is
         * only compared for equality inside the process.
         */
        private static final int LOADER_ID = GeofencesLoader.class.hashCode();

        public GeofencesLoader(final Context context) {
            super(context);
        }

        @Override
        public final CBLoadResult<Collection<CBGeofence>> loadInBackground() {
            // Runs on the loader's background thread and wraps whatever collection the location
            // manager returns, null included.
            return new CBLoadResult<Collection<CBGeofence>>(CBLocationManager.getInstance().getGeofences(null));
        }
    }
}
