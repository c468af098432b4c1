package net.obriro.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;

import java.time.Duration;
import java.util.List;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.activity.CBActiveGeofencesActivity;
import net.obriro.android.cognito.CBCognitoManager;
import net.obriro.android.testing.AndroidKeyStore;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * A signed-in user walks up to a place with a location reminder: its geofence, set up around
 * the user from the offline data, fires and the app shows the reminder.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LocationReminderTest {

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
    public void walkingIntoAGeofenceShowsTheLocationReminder() throws Throwable {
        AndroidKeyStore.install();
        ShadowAlarmManager.setAutoSchedule(true);
        TestApp.storeSignedInUser("ana@example.com", "secret123");
        TestApp.allowLocation();
        final Application application = RuntimeEnvironment.getApplication();
        TestApp.awaitStartup();
        for (int i = 0; i < 100 && !CBCognitoManager.getInstance().isInitialized(); i++) {
            Thread.sleep(50);
        }
        // What a Cognito sync brings (AWS can't be reached here): a place with a reminder,
        // 230 m from the user
        final CognitoSyncManager sync = CBCognitoManager.getInstance().getSyncManager();
        sync.openOrCreateDataset("root").put("datasets", "{\"locations\":[\"locations-boulder\"]}");
        sync.openOrCreateDataset("locations-boulder").put("110", "{\"location_name\":\"Pearl Street Yoga\",\"organization_id\":\"11\","
                + "\"latitude\":\"40.0172\",\"longitude\":\"-105.2755\",\"is_retail\":1,\"has_location_reminder\":1}");
        // The staff setting that lets reminders through at night too, so the hour of the run doesn't matter
        CBPreferencesManager.getInstance().setNightLocationRemindersDisabled(false);

        // The startup's significant-location monitor reports the user's position, and the reminders are fenced around it
        Jobs.runPending();
        // The staff's screen of the active geofences maps them
        Robolectric.buildActivity(CBActiveGeofencesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // A few minutes' walk to the place
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        TestApp.moveDevice(40.01722, -105.27552, 8f);
        shadowOf(Looper.getMainLooper()).idle();

        final List<Notification> notifications = shadowOf((NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().contains("Pearl Street Yoga"));
    }
}
