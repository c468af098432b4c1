/*
 * Follows an app-scheme link while no user is signed in. The link has to end at onboarding and be
 * kept as the pending link by the deep link manager. After sign-in, the onboarding completion
 * intent has to name the feed, and starting the feed has to launch the savings screen and clear
 * the pending link.
 */
package net.obriro.android.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBSavingsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A link opened before anyone signed in waits through onboarding and runs once the user has
 * signed in and the feed starts.
 */
@RunWith(AppTestRunner.class)
public class PendingLinkTest {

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
    public void linkOpenedBeforeSignInRunsAfterIt() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();

        // With no user signed in, the link ends at onboarding rather than at the screen it names,
        // and the manager keeps the raw link text.
        final Intent onboarding = Links.follow(Links.view("obriro://my-savings"), CBOnboardingActivity.class);
        assertNotNull(onboarding);
        assertEquals("obriro://my-savings", CBDeepLinkManager.getInstance().getPendingDeepLink());

        // Signing in completes onboarding with the feed, whose start runs the kept link
        TestApp.signIn("kim@example.com", "secret123");
        // Onboarding carries the screen to open on completion as a parcelable extra, and this
        // extra must name the feed.
        final Intent feed = onboarding.getParcelableExtra(CBOnboardingActivity.EXTRA_COMPLETION_INTENT);
        assertEquals(CBFeedActivity.class.getName(), feed.getComponent().getClassName());
        // create() and start() are all that is driven, so the pending link has to run by the
        // feed's start.
        Robolectric.buildActivity(CBFeedActivity.class, feed).create().start();
        assertEquals(CBSavingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Once the link has run it is cleared, so it cannot run a second time.
        assertNull(CBDeepLinkManager.getInstance().getPendingDeepLink());
    }
}
