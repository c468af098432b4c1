/*
 * Creates a collection with a usage reminder and checks how that reminder is scheduled and shown.
 * A stored user is signed in, the collections list is opened, and its create button leads to the
 * manage screen. There a name is typed, a reminder for tomorrow is chosen in a dialog, and the
 * collection is saved. The scheduled work for the new collection is then looked up through the
 * app's work manager, and its day and hour are checked. Last, the manage screen's result is passed
 * back to the list through its shadow, and the new collection's row must show a reminder text.
 */
package net.obriro.android.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;


import net.obriro.android.R;
import net.obriro.android.activity.CBBaseMenuActivity;
import net.obriro.android.activity.CBCollectionsListActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CollectionReminderWorkExecutor;
import net.obriro.sdk.requests.params.GetCollectionsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import server.ApiServer;

/**
 * A usage reminder set while creating a collection is scheduled with the app's work manager for
 * tomorrow at the user's notification time, and the collections list shows it.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CollectionReminderTest {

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
    public void usageReminderIsScheduled() throws Throwable {
        // Stored before awaitStartup, so the app starts up with this user already signed in.
        TestApp.storeSignedInUser("kim@example.com", "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        // The collections tab, as the menu opens it
        final Activity list = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBCollectionsListActivity.class)
                .putExtra("SELECTED_MENU_OPTION", CBBaseMenuActivity.MenuOption.COLLECTIONS));
        list.findViewById(R.id.button_create).performClick();
        // The create button starts the manage screen for a result; the intent is kept so the same
        // request can be answered on the list later.
        final ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        final Activity manage = TestApp.start(create.intent);
        ((EditText) manage.findViewById(R.id.edit_name)).setText("Lunch spots");
        manage.findViewById(R.id.button_reminder).performClick();
        // The reminder button opens this dialog; tomorrow is picked and then confirmed with the
        // positive button, before the collection is saved.
        final Dialog schedule = Screens.shownDialog();
        schedule.findViewById(R.id.button_schedule_tomorrow).performClick();
        schedule.findViewById(R.id.button_positive).performClick();
        manage.findViewById(R.id.button_save).performClick();
        // The screen closes once the hints it shows (the first reminder's among them) are read
        Screens.until("the new collection", () -> {
            // The acknowledge button may be absent or hidden, so it is checked again each time the
            // condition is polled, until the screen finishes.
            final View acknowledge = manage.findViewById(R.id.button_acknowledge);
            if (acknowledge != null && acknowledge.isShown()) {
                acknowledge.performClick();
            }
            return manage.isFinishing();
        });

        // The id comes from the first collection the server returns. The reminder is then found
        // under the unique id derived from it, together with the reminder executor class.
        final String id = CBApiManager.getInstance().getUserCollections(new GetCollectionsParams()).getObject().get(0).getUserCollectionId();
        final CBScheduledWork reminder = CBWorkManager.getInstance().find(CBUserCollection.getUniqueCollectionId(id),
                CollectionReminderWorkExecutor.class);
        assertNotNull(reminder);

        // Tomorrow at the user's notification time (9:00), on the collection's row too
        final Calendar expected = Calendar.getInstance();
        // Adding one day rolls over the end of a month or year, so on 31 December the expected day
        // of year is 1.
        expected.add(Calendar.DATE, 1);
        final Calendar scheduled = Calendar.getInstance();
        scheduled.setTimeInMillis(reminder.getTimestamp());
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), scheduled.get(Calendar.DAY_OF_YEAR));
        // Hour 9 is the user's notification time; minutes are not compared.
        assertEquals(9, scheduled.get(Calendar.HOUR_OF_DAY));
        // Answers the list's create request with the manage screen's result code and data, which
        // is what lets the list show the new collection.
        shadowOf(list).receiveResult(create.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        final TextView usage = Screens.row(list.findViewById(R.id.view_recycler), "Lunch spots").findViewById(R.id.text_usage_reminder);
        // Only the fixed prefix is compared, so whatever follows it in the text does not affect
        // the check.
        assertTrue(usage.getText().toString().startsWith("Reminder: "));
    }
}
