/*
 * Sets a reminder for coupon 1200 through the coupon details screen and the schedule dialog. It
 * then adds a second reminder directly to the work manager for a coupon id the server no longer
 * offers, and checks the reminders screen. The row helper lays the list out at a fixed size so
 * that ListView creates child rows, and it returns the first visible reminder row. Removal goes
 * through the same dialog's negative button and is checked both in the list and in the work
 * manager.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBRemindersActivity;
import net.obriro.android.fragment.dialog.ScheduleReminderDialogFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CouponReminderWorkExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * My reminders list the coupon reminders set, and one can be removed there.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RemindersTest {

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
    public void myRemindersListTheCouponReminderAndRemoveIt() throws Throwable {
        // Unlike signIn, this stores the user before startup, so the app starts already signed in.
        TestApp.storeSignedInUser("fay@example.org", "s3cret pass");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/1200", CBCouponDetailsActivity.class);
        // A non-empty offer text shows that the coupon has loaded. Clicking the reminder button
        // before that could act on a screen with no coupon.
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);
        details.findViewById(R.id.button_reminder).performClick();
        final Dialog schedule = CouponsTestSupport.shown(details, ScheduleReminderDialogFragment.class);
        // Picking the week option and then the positive button schedules the reminder. The work
        // manager then holds it under the coupon id and the executor class.
        schedule.findViewById(R.id.button_schedule_week).performClick();
        schedule.findViewById(R.id.button_positive).performClick();
        assertNotNull(CBWorkManager.getInstance().find("1200", CouponReminderWorkExecutor.class));
        // A reminder set earlier for a coupon that is no longer offered
        final CBScheduledWork goneReminder = new CBScheduledWork();
        goneReminder.setTargetId("9999");
        goneReminder.setWorkExecutorClass(CouponReminderWorkExecutor.class);
        // 86400000 ms is one day, so this reminder is still pending when the reminders list loads.
        goneReminder.setTimestamp(System.currentTimeMillis() + 86400000L);
        goneReminder.setData(new CouponReminderWorkExecutor.Data().toString());
        CBWorkManager.getInstance().schedule(goneReminder);

        final CBRemindersActivity reminders = CouponsTestSupport.openLink("reminders", CBRemindersActivity.class);
        final ListView list = (ListView)reminders.findViewById(R.id.fragment_reminders);
        // The list fills after a server lookup of the reminder's coupon, so the helper is polled
        // until a visible reminder row exists.
        CouponsTestSupport.waitFor("the reminder's coupon", () -> row(list) != null);
        final View row = row(list);
        assertEquals("Chautauqua Books", ((TextView)row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("15% off any book", ((TextView)row.findViewById(R.id.text_description)).getText().toString());

        // performItemClick needs the row, its position and its item id, and all of them are
        // derived from the same row.
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        // The list row reopens the schedule dialog, and its negative button removes the reminder.
        CouponsTestSupport.shown(reminders, ScheduleReminderDialogFragment.class).findViewById(R.id.button_negative).performClick();
        CouponsTestSupport.waitFor("the list without the reminder", () -> row(list) == null);
        assertNull(CBWorkManager.getInstance().find("1200", CouponReminderWorkExecutor.class));
    }

    /** The shown row of a coupon reminder. */
    private static View row(ListView list) {
        // Under Robolectric a ListView creates no children until it is measured and laid out, so
        // it is forced to exactly 480 by 800 on every call to pick up the adapter's current rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View child = list.getChildAt(i);
            // Children of other ids and hidden reminder rows are skipped, so null means no
            // reminder row is shown.
            if (child.getId() == R.id.view_list_item_reminder && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }
}
