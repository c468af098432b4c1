/*
 * Checks that a user's skin images are written to the app's files only when the pending download
 * job runs. The user and the skin they chose are set on the class's shared test server before the
 * lazily loaded application starts. After startup the splash image must still be missing, and
 * after the job it must be there and not empty.
 */
package net.obriro.android.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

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

import server.ApiServer;

/**
 * The images of a returning user's skin are downloaded by the download job once the startup has
 * loaded the skin.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadsTest {

    /**
     * One server serves every test of the class; it is started before the first test and stopped
     * after the last.
     */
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
    public void skinImagesAreDownloaded() throws Throwable {
        // A returning user who has chosen the server's winter skin
        TestApp.storeSignedInUser("tom@example.com", "secret123");
        // The skin is set in the server's state for this user before the application exists, so
        // the startup that follows sees it.
        sServer.getState().user("tom@example.com").put("skin", "winter");
        TestApp.storeSignedInUser("tom@example.com", "secret123");
        // With the application loaded lazily, asking for it here creates it only after the user
        // and skin are in place.
        final Application application = RuntimeEnvironment.getApplication();
        TestApp.awaitStartup();
        final File splash = new File(new File(application.getFilesDir(), "skin"), "skin-splash.png");
        // Showing the file is absent first proves that the job below writes it, not the startup.
        assertFalse(splash.exists());

        Jobs.runPending(CBDownloadManager.DownloadJobService.class);

        // File.length() is 0 for a missing file, so this one check covers both that the file
        // exists and that it has content.
        assertTrue(splash.length() > 0);
    }
}
