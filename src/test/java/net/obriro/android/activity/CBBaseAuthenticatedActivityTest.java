package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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
 * A screen that needs a user session, opened without one (as from a home-screen shortcut after
 * the user signed out), closes and sends the user through the root screen to onboarding.
 */
@RunWith(AppTestRunner.class)
public class CBBaseAuthenticatedActivityTest {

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
    public void screenWithoutSessionGoesToOnboarding() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();

        // The system stops a screen that finishes while it is created, so it is only created
        final Activity discover = Robolectric.buildActivity(CBDiscoverActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CBDiscoverActivity.class)).create().get();
        assertTrue(discover.isFinishing());

        final Intent root = TestApp.nextStartedActivity(1000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        TestApp.start(root);
        assertEquals(CBOnboardingActivity.class.getName(),
                TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
