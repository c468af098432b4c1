/*
 * Hosts a MapView inside the fragment and forwards the fragment's lifecycle calls to it, as
 * MapView requires of its host. The subclass supplies the layout through createView and the id of
 * the MapView in that layout. onCreateView finds the MapView, restores its own saved state and
 * requests the map asynchronously. When the map is ready, onMapReady stores it and applies default
 * display and gesture settings. The map's state is saved in a nested bundle under its own key.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import net.obriro.android.util.GeoUtils;

public abstract class CBBaseMapFragment
    extends CBBaseFragment {

    /**
     * Key for a nested bundle that keeps the MapView's state apart from the fragment's own state
     * entries.
     */
    private static final String EXTRA_MAP_STATE = "EXTRA_MAP_STATE";

    private MapView mMapView;
    private GoogleMap mGoogleMap;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = createView(inflater, container, savedInstanceState);

        // getMapViewId must name a MapView inside the view from createView, or this cast or the
        // calls after it fail.
        mMapView = (MapView) view.findViewById(getMapViewId());

        // On first creation there is no saved state, so null is passed.
        mMapView.onCreate(savedInstanceState != null ?
                savedInstanceState.getBundle(EXTRA_MAP_STATE) :
                null);

        // getGoogleMap returns null until this callback fires.
        mMapView.getMapAsync(
            new OnMapReadyCallback() {
                @Override
                public final void onMapReady(GoogleMap googleMap) {
                    // Routes the callback to the overridable onMapReady so that subclasses can
                    // extend the setup.
                    CBBaseMapFragment.this.onMapReady(googleMap);
                }
            });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapState = new Bundle();
        // Filled into a fresh bundle that onCreateView reads back when the fragment is recreated.
        mMapView.onSaveInstanceState(mapState);
        outState.putBundle(EXTRA_MAP_STATE, mapState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed together with the fragment's view, matching its creation in
        // onCreateView.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Subclasses that override this should call super, or getGoogleMap stays null.
     * The my-location layer is on only while location permission is granted (the map throws otherwise).
     */
    protected void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setIndoorEnabled(false);
        mGoogleMap.setTrafficEnabled(false);
        mGoogleMap.setMyLocationEnabled(GeoUtils.hasLocationPermission());
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings settings = mGoogleMap.getUiSettings();
        settings.setAllGesturesEnabled(true);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(false);
    }

    protected abstract View createView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState);

    protected abstract int getMapViewId();

    public final MapView getMapView() {
        return mMapView;
    }

    public final GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

}
