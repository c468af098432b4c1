package net.obriro.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

import server.ApiServer;

/**
 * A signed-in user in Boulder travels to Denver: the significant-location monitor notices the
 * move and the market monitor switches the user's market on the server.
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

        ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
        final Location denver = new Location(LocationManager.GPS_PROVIDER);
        denver.setLatitude(39.7480);
        denver.setLongitude(-104.9950);
        denver.setAccuracy(15f);
        denver.setTime(System.currentTimeMillis());
        denver.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(denver);
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.runPending();

        assertEquals(2, sServer.getState().user("max@example.com").getInt("current_market_id"));
    }
}
