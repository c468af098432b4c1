package net.obriro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.activity.CBRemindersActivity;
import net.obriro.android.activity.CBSavingsActivity;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * A signed-in user's device: the startup registers its push token, and each push message shows a
 * notification whose tap opens that message's target.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {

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
    public void pushShowsANotificationThatOpensItsTarget() throws Throwable {
        // A device has an id (Robolectric's has none until set), under which the token is registered
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d3b44");
        TestApp.storeSignedInUser("pat@example.com", "secret123");
        TestApp.allowLocation();
        final Application application = RuntimeEnvironment.getApplication();
        TestApp.awaitStartup();

        // The startup registers this device's push token on the server
        Jobs.runPending(CBPushRegistrationService.RegistrationJobService.class);
        final String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(sServer.getState().pushIds("pat@example.com").containsValue(token));

        // A silent push shows nothing and opens no screen; a push from another sender is dropped
        TestApp.push("obriro-silent", null, "obriro://reminders");
        TestApp.push("someone-else", "Hello", "obriro://reminders");
        final NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(CBDeepLinkManager.getInstance().getPendingDeepLink());

        // Two notifications shown at once each open their own target
        TestApp.push("obriro", "Two new coupons nearby", "obriro://reminders");
        TestApp.push("obriro", "You saved $12", "obriro://my-savings");
        final List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            final boolean reminders = "Two new coupons nearby".equals(shadowOf(notification).getContentText().toString());
            assertEquals((reminders ? CBRemindersActivity.class : CBSavingsActivity.class).getName(), open(notification));
        }
    }

    /**
     * The tap: the notification screen, then the app-scheme entry with the target, which waits
     * for a signed-in screen (the feed, through the root) to run the link; the screen it opens.
     */
    private static String open(Notification notification) throws Throwable {
        Intent next = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CBNotificationActivity.class.getName(), next.getComponent().getClassName());
        while (!CBFeedActivity.class.getName().equals(next.getComponent().getClassName())) {
            TestApp.start(next);
            next = TestApp.nextStartedActivity(3000);
        }
        Robolectric.buildActivity(CBFeedActivity.class, next).create().start();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
