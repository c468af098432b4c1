/*
 * Opens the mock location screen over the feed, enters north Boulder's coordinates and checks that
 * the screen finishes with RESULT_OK and a CBMockLocation extra carrying the latitude. From the
 * feed's discover menu it then opens the nearby option. The first name on the locations screen
 * must be the one near the simulated point, and the distances read from the rows must never
 * decrease. Then the list of the "new" option must be a strict subset of the nearby names with
 * every row marked new. The helpers read the ListView's laid-out rows directly.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBDiscoverActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBMockLocationActivity;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * A simulated location feeds the app's location: the nearby list is then ordered by the distance
 * from it, and the discover screen's "new" narrows that list.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBMockLocationActivityTest {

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
    public void nearbyListFollowsTheSimulatedLocationAndNewNarrowsIt() throws Throwable {
        TestApp.storeSignedInUser("mock@example.com", "secret123");
        TestApp.allowLocation();
        final Activity feed = Screens.launchToFeed().get();

        // The staff settings' "simulate location": north Boulder instead of the device's Pearl Street
        final Activity mock = Robolectric.buildActivity(CBMockLocationActivity.class,
                new Intent(feed, CBMockLocationActivity.class)).setup().get();
        ((EditText)mock.findViewById(R.id.edit_latitude)).setText("40.04");
        ((EditText)mock.findViewById(R.id.edit_longitude)).setText("-105.26");
        // The button ends the screen with a result rather than starting another one, as the next
        // two asserts check.
        mock.findViewById(R.id.button_simulate).performClick();
        assertTrue(mock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mock).getResultCode());
        // Reads the parcelable back from the result intent to check the latitude typed in.
        final CBMockLocation simulated = shadowOf(mock).getResultIntent().getParcelableExtra(CBMockLocationActivity.EXTRA_MOCK_LOCATION);
        assertEquals(40.04, simulated.getLatitude(), 1e-9);

        feed.findViewById(R.id.menu_option_discover).performClick();
        final Intent discoverIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBDiscoverActivity.class.getName(), discoverIntent.getComponent().getClassName());
        final Activity discover = TestApp.start(discoverIntent);

        discover.findViewById(R.id.option_nearby).performClick();
        // openList takes the next started activity, so it must follow the click that started it.
        ListView list = openList();
        final List<Float> distances = distances(list);
        final List<String> nearby = names(list, false);
        // Pearl Street, where the device is, would come first without the simulated location
        assertEquals("Flatiron Coffee - 4500 Broadway", nearby.get(0));
        // Adjacent pairs must not decrease: 0.5, 0.5, 1.2 passes; 1.2, 0.5 fails.
        for (int i = 1; i < distances.size(); i++) {
            assertTrue(distances + " nearest first", distances.get(i - 1) <= distances.get(i));
        }

        discover.findViewById(R.id.option_new).performClick();
        list = openList();
        final List<String> newOnes = names(list, true);
        // Each new name must be among the nearby names, and there must be strictly fewer of them.
        assertTrue(newOnes + " of " + nearby, nearby.containsAll(newOnes) && newOnes.size() < nearby.size());
        // The list filtered to new rows must equal the whole list, so no row lacks the visible new
        // icon.
        assertEquals("every row marked new", newOnes, names(list, false));
    }

    /** The location names the list shows, top to bottom; only those marked new when asked. */
    private static List<String> names(ListView list, boolean onlyNew) {
        // Only rows laid out as child views are read; the tall screen set in Config leaves room
        // for all of them.
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final TextView name = row.findViewById(R.id.text_name);
            // Rows without a name view are skipped; with onlyNew, the row's icon_new must also be
            // VISIBLE.
            if (name != null && (!onlyNew || row.findViewById(R.id.icon_new).getVisibility() == View.VISIBLE)) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static ListView openList() throws Exception {
        // The locations screen is started from the intent the last click sent, after checking its
        // target class.
        final Intent intent = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), intent.getComponent().getClassName());
        final ListView list = TestApp.start(intent).findViewById(R.id.list_locations);
        // Waits for at least one distance row, not just any row, so callers get a list with
        // distances in it.
        Screens.idleUntil("the locations", () -> distances(list).size() > 0);
        return list;
    }

    /** The distances the list shows, top to bottom, in miles. */
    private static List<Float> distances(ListView list) {
        final List<Float> distances = new ArrayList<>();
        for (String text : Screens.texts(list)) {
            // Digits and dots then " mi": "3.5 mi" and "10 mi" match. Cutting the last 3
            // characters leaves "3.5" for parseFloat.
            if (text.matches("[0-9.]+ mi")) {
                distances.add(Float.parseFloat(text.substring(0, text.length() - 3)));
            }
        }
        return distances;
    }
}
