package net.obriro.android.startup;

import static org.junit.Assert.assertEquals;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * The startup sequence gives a failed task up to three tries: the skin of a returning user, which
 * the server fails to send twice, is in place once startup is done.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartupRetryTest {

    private static final String EMAIL = "robin@example.com";
    private static final String PASSWORD = "secret123";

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
    public void skinFailedTwiceIsLoadedOnTheThirdTry() throws Throwable {
        // A returning user who has chosen the server's winter skin
        TestApp.storeSignedInUser(EMAIL, PASSWORD);
        sServer.getState().user(EMAIL).put("skin", "winter");
        TestApp.storeSignedInUser(EMAIL, PASSWORD);
        // Not a 5xx, which the request itself repeats
        sServer.failNext("/app-skins/winter", 404);
        sServer.failNext("/app-skins/winter", 404);

        TestApp.awaitStartup();

        assertEquals("winter", CBPreferencesManager.getInstance().getActiveSkinName());
    }
}
