/*
 * Stores a signed-in user and allows location before the app starts. It then checks that the
 * launcher goes to CBRootActivity and that the root screen forwards to CBFeedActivity. Both are
 * done before RuntimeEnvironment.getApplication() is first called. With LazyApplication ON,
 * Robolectric creates the application on first use rather than before the test.
 */
package net.obriro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.testing.AppTestRunner;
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
 * A start with a user session stored by an earlier run: the launcher routes, online, to the feed.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartSignedInTest {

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
    public void signedInUserStartsOnTheFeed() throws Throwable {
        TestApp.storeSignedInUser("sam@example.com", "secret123");
        TestApp.allowLocation();
        final android.app.Application application = RuntimeEnvironment.getApplication();

        TestApp.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        final Intent root = TestApp.nextStartedActivity(10000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        TestApp.start(root);

        // The feed's intent is only read, not started: the test checks where the root screen
        // routes without building the feed screen.
        assertEquals(CBFeedActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
