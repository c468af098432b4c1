/*
 * Gives a friend account full access in the server state, then signs in as the friend to read its
 * trial-sharing URL. It then signs in as the test user and opens a share-claim link and an
 * unlock-code link in turn. Each link goes through the deep-link handler, and the test waits for
 * that screen to finish before reading the toast, which openLink clears first. The last assertion
 * reads the test user's account type on the server after both refusals.
 */
package net.obriro.android.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import net.obriro.android.activity.CBDeepLinkHandlerActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * The share-claim and unlock-code links: the server replacement grants neither a shared trial nor
 * an unknown code, and the app says why; the account stays free.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ClaimLinksTest {

    private static final String EMAIL = "gus@example.com";

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** The screen that a claim link opens. */
    private static Activity openLink(String link) throws Exception {
        // Clearing before each link keeps a toast from the previous link from being read as this
        // link's answer.
        ShadowToast.reset();
        return TestApp.start(Links.follow(Links.view(link), CBDeepLinkHandlerActivity.class));
    }

    @Test
    public void claimsAreRefusedAndTheAppSaysSo() throws Throwable {
        // A friend with full access (granted by test code) shares a trial link
        TestApp.storeSignedInUser("friend@example.com", "secret123");
        // Changed directly in the server state; the second sign-in below returns user details made
        // after this change.
        sServer.getState().user("friend@example.com").put("account_type", "fullaccess-paid");
        // The second sign-in's user details carry the sharing URL for a full-access trial.
        final String shareUrl = TestApp.storeSignedInUser("friend@example.com", "secret123").getUserDetails().getSharingUrlFATrial();
        // The share id is the URL's last path segment, which the claim link then carries.
        final String shareId = Uri.parse(shareUrl).getLastPathSegment();

        TestApp.storeSignedInUser(EMAIL, "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity share = openLink("obriro://share-claim/" + shareId);
        Screens.until("the refused share", share::isFinishing);
        assertEquals("No full-access trial is available for this account.", ShadowToast.getTextOfLatestToast());

        final Activity code = openLink("obriro://unlock-code/FREEYEAR");
        // Switched on after the code screen has started and before the wait, so location turns on
        // while that screen is running.
        TestApp.switchLocationOn();
        Screens.until("the refused code", code::isFinishing);
        assertEquals("This code is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("free", sServer.getState().user(EMAIL).getString("account_type"));
    }
}
