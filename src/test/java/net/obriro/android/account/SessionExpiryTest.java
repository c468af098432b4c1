/*
 * Checks that a stored session the server no longer accepts sends the user back to onboarding. The
 * test stores a signed-in user, then restarts the server on the same port, so the app still
 * reaches it but the server no longer has the session it issued. Launching the app leads through
 * start-up to the feed, whose rejected requests must end the session and start the root screen
 * with onboarding as its forward target. Robolectric's lazy application loading creates the
 * application only when it is first asked for.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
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
 * A stored session that the server no longer accepts (it answers the user's requests 401): the
 * feed's requests end the session and the app goes back to onboarding.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SessionExpiryTest {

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
    public void aSessionTheServerNoLongerKnowsReturnsToOnboarding() throws Throwable {
        // The user is stored as signed in before the application is fetched below, so the app
        // starts with a saved session.
        TestApp.storeSignedInUser("zoe@example.com", "secret123");
        // The server starts again without the sessions it gave out
        final int port = sServer.getPort();
        sServer.stop();
        // Reusing the same port keeps the app's address for the server valid while dropping every
        // session it had handed out.
        sServer = ApiServer.start(port);
        TestApp.allowLocation();
        final Application application = RuntimeEnvironment.getApplication();

        // Starts the app the way the launcher would, using the package's launch intent.
        TestApp.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        // The launch screen's next screen gets a longer wait than the others, since it follows the
        // app's start-up work.
        TestApp.start(TestApp.nextStartedActivity(10000));
        final Intent feed = TestApp.nextStartedActivity(1000);
        assertEquals(CBFeedActivity.class.getName(), feed.getComponent().getClassName());
        TestApp.start(feed);

        // The feed's requests must fail and end the session before the root screen is started,
        // hence the longer wait.
        final Intent root = TestApp.nextStartedActivity(10000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        // The root screen carries the onboarding intent in its EXTRA_FORWARD_ACTIVITY_INTENT
        // extra, so onboarding is where it sends the user next.
        assertEquals(CBOnboardingActivity.class.getName(),
                ((Intent)root.getParcelableExtra("EXTRA_FORWARD_ACTIVITY_INTENT")).getComponent().getClassName());
    }
}
