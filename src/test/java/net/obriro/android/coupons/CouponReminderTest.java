/*
 * Drives a coupon reminder from start to finish on Robolectric. A stored signed-in user first
 * checks that the reminder dialog comes back after a screen turn. Then coupon 1000 is opened by
 * link and a reminder for midnight today is tried, which a toast refuses and which leaves no
 * scheduled work. A reminder for tomorrow is then kept. The shadow clock is moved past that work's
 * timestamp, and the test waits until the notification manager holds the reminder and the work
 * entry is gone. The class config instruments the app's worker package and androidx.work, so their
 * clock reads go through Robolectric's shadow clock.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.fragment.dialog.DateTimeDialogFragment;
import net.obriro.android.fragment.dialog.ScheduleReminderDialogFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.widget.CBDateTimePickerView;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CouponReminderWorkExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * A coupon reminder. The app's scheduled work and WorkManager read the device's clock here
 * (Robolectric's), so that the test can let the reminder's day come.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(instrumentedPackages = {"net.obriro.android.worker", "androidx.work"})
public class CouponReminderTest {

    // One server is shared by the whole class: it is started before any test and stopped after all
    // of them.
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
    public void reminderInThePastIsRefusedAndOneForTomorrowFiresItsNotification() throws Throwable {
        // The user and the location permission are set up before waiting for startup, unlike the
        // tests that sign in afterwards.
        TestApp.storeSignedInUser("cat@example.org", "s3cret pass");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        // Turned while the reminder dialog shows, the screen goes on without that dialog, which lost its texts and listener, and offers it anew
        final Dialog again = CouponsTestSupport.shownAgainAfterTurning(R.id.button_reminder, ScheduleReminderDialogFragment.class);
        // A non-empty title shows that the dialog shown anew got its texts back; the neutral
        // button is then tapped to leave it.
        assertTrue(((TextView)again.findViewById(R.id.text_title)).length() > 0);
        again.findViewById(R.id.button_neutral).performClick();

        // This is a second details screen, separate from the one the helper turned, and it is used
        // for the rest of the test; the wait lasts until the offer text has loaded.
        final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/1000", CBCouponDetailsActivity.class);
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);

        // A time earlier today, picked in the date and time picker, is refused
        details.findViewById(R.id.button_reminder).performClick();
        CouponsTestSupport.shown(details, ScheduleReminderDialogFragment.class).findViewById(R.id.button_schedule_date).performClick();
        final Dialog picker = CouponsTestSupport.shown(details, DateTimeDialogFragment.class);
        // The picker window is put into touch mode first, so its lists select what setDate asks
        // for and not their first enabled row.
        CouponsTestSupport.touch(picker);
        // Midnight today: at 14:30 this becomes 00:00 with the current seconds kept, so it is
        // earlier than now except in the first minute of the day.
        final Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        ((CBDateTimePickerView)picker.findViewById(R.id.picker_date_time)).setDate(midnight.getTime());
        // The picker's posted updates get a second of looper time before the positive button reads
        // the date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker.findViewById(R.id.button_positive).performClick();
        // The refusal shows only as a toast, and the lookup by coupon id and executor class
        // confirms that no work was stored.
        assertEquals(details.getString(R.string.KErrCannotSetReminderInThePast), ShadowToast.getTextOfLatestToast());
        assertNull(CBWorkManager.getInstance().find("1000", CouponReminderWorkExecutor.class));
        // The picker is closed so the reminder button can open a fresh dialog.
        picker.findViewById(R.id.button_negative).performClick();

        // Tomorrow is kept, and when that time comes the reminder is a notification
        details.findViewById(R.id.button_reminder).performClick();
        final Dialog schedule = CouponsTestSupport.shown(details, ScheduleReminderDialogFragment.class);
        // The tomorrow button picks the time and the positive button confirms it; the work can
        // then be found under the coupon id.
        schedule.findViewById(R.id.button_schedule_tomorrow).performClick();
        schedule.findViewById(R.id.button_positive).performClick();
        final CBScheduledWork reminder = CBWorkManager.getInstance().find("1000", CouponReminderWorkExecutor.class);
        assertNotNull(reminder);
        final NotificationManager notifications = (NotificationManager)details.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists before the time comes, so the later one can only come from the
        // reminder.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The shadow clock moves to one minute past the timestamp, measured against uptime: a
        // timestamp 86,400,000 ms ahead of uptime gives a move of 86,460,000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(reminder.getTimestamp() - SystemClock.uptimeMillis() + 60000L));
        // The wait runs in real time while the work executes on the app's threads, up to the
        // helper's 60-second timeout.
        CouponsTestSupport.waitFor("the reminder", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Flatiron Coffee"));
        // Once the reminder has fired, its work can no longer be found, so it runs only once.
        assertNull(CBWorkManager.getInstance().find("1000", CouponReminderWorkExecutor.class));
    }
}
