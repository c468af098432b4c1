package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A screen that needs location sends the user to the location-services screen, which tells
 * location switched off (its button opens the location settings) from the permission denied (its
 * button opens the app's settings).
 */
@RunWith(AppTestRunner.class)
public class CBLocationServicesActivityTest {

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
    public void locationOffAndPermissionDeniedLeadToTheirSettings() throws Throwable {
        final Context context = RuntimeEnvironment.getApplication();
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, pressButtonOfGuideFrom(context).getAction());

        TestApp.switchLocationOn();

        final Intent settings = pressButtonOfGuideFrom(context);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
    }

    /**
     * Opens the sign-in choice (a screen that needs location), follows it to the location-services
     * screen, presses its button and returns the intent that starts.
     */
    private static Intent pressButtonOfGuideFrom(Context context) throws Throwable {
        TestApp.start(new Intent(context, CBAuthenticationChoiceActivity.class));
        final Intent guide = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationServicesActivity.class.getName(), guide.getComponent().getClassName());
        final Activity activity = TestApp.start(guide);
        activity.findViewById(R.id.button_positive).performClick();
        return TestApp.nextStartedActivity(1000);
    }
}
