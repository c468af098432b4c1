/*
 * Opens the nearby locations screen from the feed, switches it to the map fragment and reads the
 * fragment's private marker-to-entity map by reflection. It counts single locations and cluster
 * members until their number equals the fragment's location count. It then checks that the map's
 * own marker list has the same size, that two outlying locations are shown and that two close
 * Pearl Street locations share one cluster. The same intent is started again with location
 * permissions denied, to check that a map still arrives. Last, a bare subclass of the base map
 * fragment, over a map view that counts its destructions, checks what happens to the map view
 * across a back-stack replace and pop.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obriro.android.R;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.fragment.CBBaseMapFragment;
import net.obriro.android.fragment.CBLocationsMapFragment;
import net.obriro.android.map.cluster.CBCluster;
import net.obriro.android.map.cluster.CBClusterable;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * The nearby list switched to the map: a marker for each location around, one marker for the
 * locations that lie too close together to tell apart; the map also comes up without location
 * permission, and a map screen's view made anew (back stack) destroys the map view it replaces.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBLocationsMapFragmentTest {

    /**
     * Shared by the class; started in startServer and stopped in stopServer.
     */
    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void mapHoldsAMarkerPerLocationAndClustersCloseOnes() throws Throwable {
        TestApp.storeSignedInUser("map@example.com", "secret123");
        TestApp.allowLocation();
        final View feedList = Screens.launchToFeed().get().findViewById(R.id.view_feed);
        Screens.idleUntil("the nearest location", () -> Screens.textView(feedList, "See all nearby") != null);
        Screens.textView(feedList, "See all nearby").performClick();
        final Intent intent = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), intent.getComponent().getClassName());
        final FragmentActivity locations = (FragmentActivity)TestApp.start(intent);
        // Waits until the list has loaded from the server before switching to the map.
        Screens.idleUntil("the nearby locations", () -> Screens.textView(locations.findViewById(R.id.list_locations), "Flatiron Coffee - 1300 Pearl St") != null);

        locations.findViewById(R.id.button_toggle).performClick();
        final CBLocationsMapFragment map = (CBLocationsMapFragment)locations.getSupportFragmentManager().findFragmentById(R.id.fragment_locations_map);
        final List<String> shown = new ArrayList<>();
        final List<List<String>> clusters = new ArrayList<>();
        // Each poll clears and rebuilds both lists, since markers can be added between polls. The
        // wait ends when at least one location exists and the gathered names equal the location
        // count in number.
        Screens.idleUntil("a marker for each location", () -> {
            shown.clear();
            clusters.clear();
            // A private field read by reflection: renaming mMarkersEntitiesMap in the fragment
            // breaks this test at run time, not at compile time.
            final Map<?, ?> markers = ReflectionHelpers.getField(map, "mMarkersEntitiesMap");
            for (Object entity : markers.values()) {
                // A cluster adds all its members, so two single markers plus one cluster of three
                // give five shown names.
                if (entity instanceof CBCluster) {
                    final List<String> names = new ArrayList<>();
                    for (CBClusterable location : ((CBCluster)entity).getClusterables()) {
                        names.add(((CBLocation)location).getName());
                    }
                    clusters.add(names);
                    shown.addAll(names);
                } else if (entity instanceof CBLocation) {
                    shown.add(((CBLocation)entity).getName());
                }
            }
            return map.getLocations().size() > 0 && shown.size() == map.getLocations().size();
        });
        // The map's own marker list holds what the app put on it
        final List<?> mapMarkers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mMap"), "mMarkers");
        // Each entry of the fragment's map must match one marker held by the map object, whose
        // mMarkers field is also reached by reflection.
        assertEquals(((Map<?, ?>)ReflectionHelpers.getField(map, "mMarkersEntitiesMap")).size(), mapMarkers.size());
        assertTrue(shown.toString(), shown.contains("Flatiron Coffee North Boulder") && shown.contains("Front Range Grocers Gunbarrel"));
        // Pearl Street's coffee and yoga, 0.14 miles apart, share one marker
        boolean together = false;
        // OR-ed over every cluster: the result is true if any single cluster holds both names.
        for (List<String> cluster : clusters) {
            together |= cluster.contains("Flatiron Coffee Pearl Street") && cluster.contains("Pearl Street Yoga");
        }
        assertTrue(clusters.toString(), together);

        // Location permission taken back: the nearby screen's map still comes up
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Reuses the first intent, so the second screen opens the same way, only without location
        // permission.
        final FragmentActivity again = (FragmentActivity)TestApp.start(intent);
        final CBLocationsMapFragment mapAgain = (CBLocationsMapFragment)again.getSupportFragmentManager().findFragmentById(R.id.fragment_locations_map);
        // Checks only that a GoogleMap object arrives, not any markers.
        Screens.idleUntil("the map without location permission", () -> mapAgain.getGoogleMap() != null);

        // A map screen put on the back stack loses its view: the map view goes with it, and a new
        // one comes when the screen is shown again
        final FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        // Hosted in a plain FragmentActivity, so none of the app's screens take part.
        final BareMapFragment bare = new BareMapFragment();
        // commitNow runs the add at once, so getMapView returns the first view on the next line.
        fragments.beginTransaction().add(android.R.id.content, bare).commitNow();
        final CountingMapView firstView = (CountingMapView)bare.getMapView();
        // replace with addToBackStack keeps the fragment but takes down its view. commit is
        // deferred, so executePendingTransactions runs it before the count is read.
        fragments.beginTransaction().replace(android.R.id.content, new BareMapFragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        // Exactly one onDestroy: 0 would mean the view was never destroyed, 2 would mean it was
        // destroyed twice.
        assertEquals(1, firstView.destroyed);
        // Popping undoes the replace and gives bare a view again, which must be a new map view
        // instance.
        fragments.popBackStackImmediate();
        assertNotSame(firstView, bare.getMapView());
    }

    /** The base map fragment over a bare map view. */
    public static final class BareMapFragment extends CBBaseMapFragment {

        /**
         * Builds the view in code instead of inflating a layout, and gives it the same id that
         * getMapViewId returns.
         */
        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MapView view = new CountingMapView(inflater.getContext());
            view.setId(R.id.map);
            return view;
        }

        @Override
        protected int getMapViewId() {
            return R.id.map;
        }
    }

    /** A map view that counts its destructions. */
    public static final class CountingMapView extends MapView {

        /**
         * Package-private so the test can read it; starts at 0.
         */
        int destroyed;

        public CountingMapView(Context context) {
            super(context);
        }

        @Override
        public void onDestroy() {
            destroyed++;
        }
    }
}
