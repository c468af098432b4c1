/*
 * Runs one day of the app's alarms in a single test. The device clock is set to now, and a place
 * is stored by opening its link, then backdated 25 hours. The clock is then moved 24 hours ahead
 * so the auto-scheduled alarms fire. After that the cleanup must have dropped the place and the
 * monitor data job must have written its file. The publish link plus the dispatcher job must then
 * deliver monitor data to the server, and a boot broadcast must show up in the app's log.
 */
package net.obriro.android.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;

import net.obriro.android.CBApplication;
import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.log.CBApiLogService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import server.ApiServer;

/**
 * The app's daily alarms and the boot broadcast: overnight the cache cleanup drops a place
 * stored the day before and the monitor data job records the day and re-arms its alarm; the
 * publish-monitor-data link sends the monitor data to the server; a reboot reaches the boot
 * receiver.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AlarmsTest {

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
    public void dailyAlarmsCleanTheCacheAndRecordTheMonitorData() throws Throwable {
        // The device's clock shows the time the app's own calls see (Robolectric's starts in
        // 1970), and alarms fire when it passes their time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // With auto-schedule on, alarms the app sets fire as the shadow clock passes their time,
        // which the 24-hour advance below relies on.
        ShadowAlarmManager.setAutoSchedule(true);
        TestApp.allowLocation();
        final Application application = RuntimeEnvironment.getApplication();
        TestApp.awaitStartup();
        TestApp.signIn("leo@example.com", "secret123");

        // A place stored yesterday
        TestApp.start(Links.follow(Links.view("obriro://location/110"), CBLocationDetailsActivity.class));
        // The location may be stored off the main thread, so each round idles the looper and
        // sleeps 20 ms, for at most 200 rounds (about 4 seconds), until the cache holds it.
        for (int i = 0; i < 200 && !CBCacheManager.getInstance().hasLocation("110"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        final CBCachedLocation stored = CBCacheManager.getInstance().getLocation("110");
        // The place is backdated to 25 hours ago so it is already over a day old, and putting it
        // back makes the cache keep the new timestamp.
        stored.setCachedTimestamp(System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        CBCacheManager.getInstance().putLocation(stored);
        final File monitorData = new File(application.getFilesDir(), "MONITOR");
        // The monitor data file is checked absent now, so its presence later comes from the job.
        assertFalse(monitorData.exists());

        // The night passes
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        // Idling runs the alarms that the 24-hour advance made due.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CBCacheManager.getInstance().hasLocation("110"));
        // Running the pending monitor data job is what writes the MONITOR file checked next.
        Jobs.runPending(CBApplicationMonitor.UpdateMonitorDataJobService.class);
        assertTrue(monitorData.exists());

        Robolectric.buildActivity(CBApplicationSchemaActivity.class, Links.view("obriro://publish-monitor-data")).setup();
        Jobs.runPending(CBApiLogService.EventDispatcherJobService.class);
        // Any event whose data has a monitor_data key counts as sent.
        boolean sent = false;
        for (JSONObject event : sServer.getState().events()) {
            final JSONObject data = event.optJSONObject("data");
            sent |= data != null && data.has("monitor_data");
        }
        assertTrue(sent);

        // The boot broadcast is checked only through the app's own log line under its tag.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean booted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CBApplication.LOG_TAG)) {
            booted |= item.msg.contains("BOOT received");
        }
        assertTrue(booted);
    }
}
