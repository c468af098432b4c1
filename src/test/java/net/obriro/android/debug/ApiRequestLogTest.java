/*
 * Switches on the API request log in its debug screen and then signs in. Because the log is
 * written on a worker thread, the test polls the database until a logged request contains /users.
 * A second instance of the log screen must then list a POST /users row, and clicking that row must
 * open the details screen showing the request.
 */
package net.obriro.android.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.data.CBDebugApiRequestData;
import net.obriro.android.debug.activity.CBDebugApiRequestDetailsActivity;
import net.obriro.android.debug.activity.CBDebugApiRequestsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The staff's API request log: once switched on, it lists the requests the app makes, and a
 * request opens its details.
 */
@RunWith(AppTestRunner.class)
public class ApiRequestLogTest {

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
    public void apiRequestLogListsTheRequestsMade() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity log = Robolectric.buildActivity(CBDebugApiRequestsActivity.class).setup().get();
        ((Switch)log.findViewById(R.id.setting_log_api_requests)).performClick();
        TestApp.signIn("ivy@example.com", "secret123");
        // The log is written on the app's worker thread
        boolean written = false;
        // This polls up to 250 times at 20 ms each, about 5 s, reading the logged rows from the
        // database each time. Running out of attempts does not fail the test by itself; the row
        // search below does.
        for (int i = 0; i < 250 && !written; i++) {
            Thread.sleep(20);
            final List<CBDebugApiRequestData> logged = new ArrayList<>();
            CBDatabase.getInstance().getDebugApiRequestData(logged);
            for (CBDebugApiRequestData data : logged) {
                written |= String.valueOf(data.getRequest()).contains("/users");
            }
        }

        // A fresh instance is built so that its list reads the rows that are now in the database.
        final Activity again = Robolectric.buildActivity(CBDebugApiRequestsActivity.class).setup().get();
        final ListView list = again.findViewById(R.id.list);
        int row = -1;
        // The search starts after the header views. getView with a null convertView inflates a new
        // row only to read its request text, and the first row that contains both POST and /users
        // is kept.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() && row < 0; i++) {
            final TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text_request);
            if (text.getText().toString().contains("POST") && text.getText().toString().contains("/users")) {
                row = i;
            }
        }
        assertTrue(row >= 0);

        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The details intent is taken from the application's shadow and is launched separately by
        // TestApp.start.
        final Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CBDebugApiRequestDetailsActivity.class.getName(), details.getComponent().getClassName());
        final Activity shown = TestApp.start(details);
        assertTrue(((TextView)shown.findViewById(R.id.text)).getText().toString().contains("/users"));
    }
}
