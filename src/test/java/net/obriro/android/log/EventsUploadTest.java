/*
 * Checks that an event the app logs reaches the test server. A user signs in and a web link is
 * opened through the app-links screen. The event dispatcher job is run, and the server's received
 * events are then searched for the handled link. The link opened is https, while the recorded one
 * uses the obriro scheme.
 */
package net.obriro.android.log;

import static org.junit.Assert.assertTrue;

import net.obriro.android.activity.CBAppLinksActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * What the app logs is stored, then sent to the server's /events by the dispatcher job.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EventsUploadTest {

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
    public void loggedEventsReachTheServer() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("eve@example.com", "secret123");

        // Opening a web link logs which link the app ran
        Robolectric.buildActivity(CBAppLinksActivity.class, Links.view("https://obriro.com/go?uri=my-savings")).setup();
        // Runs only the dispatcher job; its upload is what puts the event into the server state
        // read below.
        Jobs.runPending(CBApiLogService.EventDispatcherJobService.class);

        boolean sent = false;
        // Any one matching event is enough, and events without a data object are skipped.
        for (JSONObject event : sServer.getState().events()) {
            final JSONObject data = event.optJSONObject("data");
            sent |= data != null && "obriro://my-savings".equals(data.optString("handled_link"));
        }
        assertTrue(sent);
    }
}
