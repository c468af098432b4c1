/*
 * Moves the device north of Boulder, opens the nearby list from the feed, and through the title
 * bar's panel narrows the radius from 10 to 3 miles. It checks that the list drops the locations
 * beyond 3 miles and that the server stores 3 for the user. The feed is paused and stopped by its
 * controller while the list is up. After the list finishes, the feed is restarted and resumed and
 * must then show nothing nearby.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * The radius: set in the nearby list's panel, it narrows the list at once and the feed when the
 * user comes back to it.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBMarketRadiusFragmentTest {

    /**
     * Shared by the class; the test also reads the user's saved radius from its state.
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
    public void aSmallerRadiusNarrowsTheListAndTheFeed() throws Throwable {
        TestApp.storeSignedInUser("radius@example.com", "secret123");
        TestApp.allowLocation();
        // North of Boulder: the nearest locations are 3.5 and 3.7 miles away
        TestApp.moveDevice(40.10, -105.25, 10f);

        // Keeps the controller, not just the activity, so the test can drive the feed's lifecycle
        // below.
        final ActivityController<CBFeedActivity> feedController = Screens.launchToFeed();
        final Activity feed = feedController.get();
        final RecyclerView feedList = feed.findViewById(R.id.view_feed);
        Screens.idleUntil("the nearest location", () -> Screens.textView(feedList, "See all nearby") != null);
        Screens.textView(feedList, "See all nearby").performClick();

        final Intent nearby = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), nearby.getComponent().getClassName());
        // Pauses and stops the feed as leaving it would, so the later restart and resume are valid
        // lifecycle steps.
        feedController.pause().stop();
        final Activity locations = TestApp.start(nearby);
        final ListView list = locations.findViewById(R.id.list_locations);
        Screens.idleUntil("the nearby locations", () -> Screens.textView(list, "Front Range Grocers - 400 Main St") != null);
        assertTrue(Screens.texts(list).contains("Flatiron Coffee - 4500 Broadway"));

        // Tapping the title bar opens the radius panel holding the seek bar, its label and the
        // save button.
        locations.findViewById(R.id.view_title_bar).performClick();
        final SeekBar seek = locations.findViewById(R.id.seek_radius);
        assertEquals("10 mi", ((TextView)locations.findViewById(R.id.text_radius)).getText().toString());
        // Progress 2 must read as 3 mi; the label changes at once, while the list narrows only
        // after button_save is tapped.
        seek.setProgress(2);
        assertEquals("3 mi", ((TextView)locations.findViewById(R.id.text_radius)).getText().toString());
        locations.findViewById(R.id.button_save).performClick();
        // The grocer at 3.7 miles going away shows that the save has reached the list; the coffee
        // shop at 3.5 miles is checked next.
        Screens.idleUntil("the narrowed list", () -> Screens.textView(list, "Front Range Grocers - 400 Main St") == null);
        assertNull("a location 3.5 miles away within 3 miles", Screens.textView(list, "Flatiron Coffee - 4500 Broadway"));
        // The radius the server stored for the user, read as an integer.
        assertEquals(3, sServer.getState().user("radius@example.com").getInt("market_radius"));

        locations.finish();
        // restart then resume, the order in which a stopped activity comes back.
        feedController.restart().resume();
        Screens.idleUntil("the feed without a nearby location", () -> Screens.textView(feedList, "See all nearby") == null);
        // Index 1 is the feed's second text, where the nearby entry stood before the radius
        // changed.
        assertTrue(Screens.texts(feedList).get(1).startsWith("Nothing within 3 Miles"));
    }
}
