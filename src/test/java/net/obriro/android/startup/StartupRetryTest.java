package net.obriro.android.startup;

import static org.junit.Assert.assertEquals;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.ApiServer;

/**
 * The startup sequence gives a failed task up to three tries: the configuration that the server
 * refuses twice is there once startup is done.
 */
@RunWith(AppTestRunner.class)
public class StartupRetryTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
        // Not a 5xx: those the request itself repeats
        sServer.failNext("/config", 404);
        sServer.failNext("/config", 404);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void configurationRefusedTwiceIsLoadedOnTheThirdTry() throws Throwable {
        TestApp.awaitStartup();

        assertEquals(3, CBConfigsManager.getInstance().getInt("upgrade_free_trial_attempts"));
    }
}
