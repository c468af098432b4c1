package net.obriro.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.activity.CBDebugActivity;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.EventType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

import server.ApiServer;

/**
 * A signed-in user in Boulder travels to Denver: the significant-location monitor notices the
 * move, logs the visit it left with its 24-hour start time, and the market monitor switches the
 * user's market on the server; the staff's debug screen lists what the monitor did.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MarketChangeTest {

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
    public void significantMoveChangesTheMarketOnTheServer() throws Throwable {
        TestApp.storeSignedInUser("max@example.com", "secret123");
        TestApp.allowLocation();
        RuntimeEnvironment.getApplication();
        TestApp.awaitStartup();
        // The monitor's fence is set around the user, who stays in the Boulder market
        Jobs.runPending();
        assertEquals(1, sServer.getState().user("max@example.com").getInt("current_market_id"));
        // The user came into the fence yesterday afternoon
        final Calendar enter = Calendar.getInstance();
        enter.add(Calendar.DAY_OF_MONTH, -1);
        enter.set(Calendar.HOUR_OF_DAY, 15);
        enter.set(Calendar.MINUTE, 30);
        enter.set(Calendar.SECOND, 0);
        CBPreferencesManager.getInstance().setSlcGeofenceEnterTimestamp(enter.getTimeInMillis());

        // A staff member has the debug screen log the market monitor
        final Activity debug = Robolectric.buildActivity(CBDebugActivity.class).setup().get();
        ((Switch)debug.findViewById(R.id.setting_log_market_monitor_debug)).performClick();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
        TestApp.moveDevice(39.7480, -104.9950, 15f); // in Denver
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.runPending();

        assertEquals(2, sServer.getState().user("max@example.com").getInt("current_market_id"));
        // Leaving the fence logs the visit with its start on the 24-hour clock
        String visitStart = null;
        for (CBEvent event : CBDatabase.getInstance().getEvents("max@example.com", new ArrayList<CBEvent>())) {
            if (event.getType() == EventType.VISITS_LOCATION) {
                visitStart = event.getUnstructuredData().toPropertiesMap().get("start");
            }
        }
        assertTrue(visitStart, visitStart != null && visitStart.endsWith(" 15:30:00"));

        // The debug screen lists what the market monitor did
        final ListView log = Robolectric.buildActivity(CBDebugActivity.class).setup().get().findViewById(R.id.list_debug);
        boolean logged = false;
        for (int wait = 0; wait < 200 && !logged; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = log.getHeaderViewsCount(); i < log.getAdapter().getCount(); i++) {
                logged |= ((CBDebugData)log.getAdapter().getItem(i)).getMessage().contains("Market change detected");
            }
            Thread.sleep(20);
        }
        assertTrue(logged);
    }
}
