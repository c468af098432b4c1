/*
 * Moves the device north of Boulder and follows the brand's closest-location link, which must open
 * a screen showing the nearest location. The other locations list, reached from that screen, must
 * then list the brand's locations nearest first. The tall screen qualifier, together with
 * layOutTall, gives the list room to create all of its rows.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBClosestOrganizationLocationActivity;
import net.obriro.android.activity.CBOrganisationLocationsActivity;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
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
 * A brand's closest location (from its link) is the one nearest to the user, and its other
 * locations are listed nearest first.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBClosestOrganizationLocationActivityTest {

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
    public void closestLocationIsTheNearestAndTheOthersFollow() throws Throwable {
        // The user is stored before startup, and location access is granted before the device is
        // moved, so the app sees the new position.
        TestApp.storeSignedInUser("closest@example.com", "secret123");
        TestApp.allowLocation();
        // North of Boulder: the brand's Broadway shop is 3.5 miles away, its Pearl Street one 5.9
        TestApp.moveDevice(40.10, -105.25, 10f);
        Screens.launchToFeed();

        // The link is built from APPLICATION_SCHEME and must resolve to the closest-location
        // activity.
        final Intent intent = Links.follow(Links.view(CBDeepLink.APPLICATION_SCHEME + "://organization/10/closest-location"),
                CBClosestOrganizationLocationActivity.class);
        assertNotNull(intent);
        final Activity closest = TestApp.start(intent);
        final View decor = closest.getWindow().getDecorView();
        Screens.idleUntil("the closest location", () -> Screens.texts(decor).contains("Flatiron Coffee North Boulder"));

        // The info checkbox has to be clicked before the other locations button appears, so the
        // test waits for that button's text before clicking it.
        closest.findViewById(R.id.checkbox_info).performClick();
        Screens.idleUntil("the other locations button", () -> Screens.textView(decor, closest.getString(R.string.KOtherLocations)) != null);
        Screens.textView(decor, closest.getString(R.string.KOtherLocations)).performClick();
        // The started intent is polled with a limit of 1000 instead of being read once, because
        // the click may start it asynchronously.
        final Intent others = TestApp.nextStartedActivity(1000);
        assertEquals(CBOrganisationLocationsActivity.class.getName(), others.getComponent().getClassName());
        // The fragment tag gives its list the fragment's id
        final View list = TestApp.start(others).findViewById(R.id.fragment_organisation_locations);
        Screens.idleUntil("the brand's locations", () -> {
            // The list is laid out tall on every poll so that its rows exist once the adapter
            // fills.
            Screens.layOutTall(list);
            return Screens.textView(list, "Flatiron Coffee Pearl Street") != null;
        });
        final List<String> names = new ArrayList<>();
        // Only texts with the brand prefix are kept, in the order they are shown, so the assertion
        // checks both which locations are listed and that they are nearest first.
        for (String text : Screens.texts(list)) {
            if (text.startsWith("Flatiron Coffee ")) {
                names.add(text);
            }
        }
        assertEquals(Arrays.asList("Flatiron Coffee North Boulder", "Flatiron Coffee Pearl Street"), names);
    }
}
