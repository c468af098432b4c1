package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.obriro.android.R;
import net.obriro.android.activity.CBDiscoverActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * Discover: its tiles carry the offer counts that the server computes around the user, and its
 * categories open the list of their locations within the user's radius, A to Z; the nearby list's
 * title shows the radius.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBDiscoverActivityTest {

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
    public void discoverShowsTheServersCountsAndItsCategoriesOpenTheirLocations() throws Throwable {
        TestApp.storeSignedInUser("discover@example.com", "secret123");
        TestApp.allowLocation();
        final Activity feed = Screens.launchToFeed().get();

        feed.findViewById(R.id.menu_option_discover).performClick();
        final Intent discoverIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBDiscoverActivity.class.getName(), discoverIntent.getComponent().getClassName());
        final Activity discover = TestApp.start(discoverIntent);
        Screens.idleUntil("the counts", () -> badge(discover, R.id.option_all).length() > 0);
        // Around Pearl Street within the user's 10 miles: 8 of the seed's locations, their 13
        // offers (3 popular, 5 new, 2 expiring) and 2 punchcards, and 2 online offers
        final int[] options = { R.id.option_all, R.id.option_popular, R.id.option_nearby, R.id.option_new,
                R.id.option_expiring, R.id.option_punchcards, R.id.option_online };
        final String[] counts = { "13", "3", "8", "5", "2", "2", "2" };
        for (int i = 0; i < options.length; i++) {
            assertEquals(discover.getResources().getResourceEntryName(options[i]), counts[i], badge(discover, options[i]));
        }

        final View categories = discover.findViewById(R.id.container_categories);
        Screens.idleUntil("the categories", () -> Screens.textView(categories, "Food & Drink") != null);
        ((View)Screens.textView(categories, "Food & Drink").getParent()).performClick();
        final Intent food = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), food.getComponent().getClassName());
        final ListView list = TestApp.start(food).findViewById(R.id.list_locations);
        Screens.idleUntil("the category's locations", () -> Screens.textView(list, "Flatiron Coffee - 1300 Pearl St") != null);
        // Within the user's 10 miles (not Denver's pizza, 24 miles away) and A to Z (North Boulder, then Pearl Street)
        assertEquals(Arrays.asList("Flatiron Coffee - 4500 Broadway", "Flatiron Coffee - 1300 Pearl St"),
                Screens.texts(list).stream().filter(text -> text.contains(" - ")).collect(Collectors.toList()));

        discover.findViewById(R.id.option_nearby).performClick();
        final Activity nearby = TestApp.start(TestApp.nextStartedActivity(1000));
        Screens.idleUntil("the nearby locations", () -> Screens.textView(nearby.findViewById(R.id.list_locations), "Flatiron Coffee - 1300 Pearl St") != null);
        // The radius of the title, which the title bar's radius panel takes up
        nearby.findViewById(R.id.view_title_bar).performClick();
        assertEquals("10 mi", ((TextView)nearby.findViewById(R.id.text_radius)).getText().toString());
    }

    private static String badge(Activity discover, int optionId) {
        return ((TextView)discover.findViewById(optionId).findViewById(R.id.text_badge)).getText().toString();
    }
}
