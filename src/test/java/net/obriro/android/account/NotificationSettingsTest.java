/*
 * Opens the notification settings screen for a signed-in user, turns new-coupon alerts off and
 * raises the notification hour by one through the hour picker. Pausing the screen is the step that
 * must send both changes, and the test then polls the server's user record until alert_new_coupons
 * is 0 and the hour is 10.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import net.obriro.android.R;
import net.obriro.android.activity.CBNotificationSettingsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.Screens;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/**
 * Switching new-coupon alerts off and moving the notification time an hour later are
 * stored on the replacement when the screen is left.
 */
@RunWith(AppTestRunner.class)
public class NotificationSettingsTest {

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
    public void changedSettingsAreStoredOnTheServerWhenTheScreenIsLeft() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("noa@example.com", "secret123");
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // are laid out and interactive.
        final ActivityController<CBNotificationSettingsActivity> controller = Robolectric.buildActivity(
                CBNotificationSettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CBNotificationSettingsActivity.class)).setup();
        final CBNotificationSettingsActivity screen = controller.get();

        final Switch newCoupons = screen.findViewById(R.id.setting_new_coupon_reminders);
        // New-coupon alerts start switched on for this user, so a single click turns them off.
        assertTrue(newCoupons.isChecked());
        newCoupons.performClick();
        screen.findViewById(R.id.setting_notifications_time).performClick();
        // Two seconds of looper time let the time picker appear before its hour control is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.picker_hour).findViewById(R.id.button_increment).performClick();
        screen.findViewById(R.id.value_notifications_time).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An hour later than the starting time shows as 10:00 AM, i.e. 9 + 1 = 10 on the 12-hour
        // display.
        assertEquals("10:00 AM", ((TextView)screen.findViewById(R.id.value_notifications_time)).getText().toString());

        // Only pause() is called, since leaving the screen is what stores the changes; until then
        // the server is not expected to have them.
        controller.pause();
        final JSONObject user = sServer.getState().user("noa@example.com");
        // Polled rather than asserted at once, because the update reaches the server
        // asynchronously after the pause.
        Screens.until("the settings on the server", () -> user.optInt("alert_new_coupons") == 0);
        // The stored hour uses the 24-hour value 10, matching the 10:00 AM on the screen.
        assertEquals(10, user.getInt("notification_time_hours"));
        assertFalse(newCoupons.isChecked());
    }
}
