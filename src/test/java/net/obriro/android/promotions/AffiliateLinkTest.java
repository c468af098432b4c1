/*
 * Drives one signed-in user through the set-affiliate deep link twice, against an ApiServer
 * started once for the class. The first link carries a code the server does not know, and the
 * second carries one it does. After each step the test checks both the screen and the user record
 * that sServer.getState() holds, so the assertions see what the app's requests actually changed.
 * Sign-in, location permission and startup come before any link is opened.
 */
package net.obriro.android.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBUpdateAffiliateActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * The set-affiliate link: an unknown code is refused; a known one is applied, and the trial it
 * offers is refused by the server replacement, which the screen says.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AffiliateLinkTest {

    /**
     * One account is used throughout, so the server record read back under this email is the one
     * the app's requests changed.
     */
    private static final String EMAIL = "ada@example.com";

    /**
     * Shared by the test methods of this class; startServer creates it and stopServer stops it.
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

    /** The screen that the set-affiliate link opens. */
    private static Activity openLink(String affiliateCode) throws Exception {
        // Builds a view intent for the app-scheme URL and passes it to Links.follow together with
        // the activity class the link is expected to open, then starts that screen. The code is
        // appended without encoding, so it must be URL-safe like the uppercase codes used here.
        return TestApp.start(Links.follow(Links.view("obriro://set-affiliate?affiliate_code=" + affiliateCode),
                CBUpdateAffiliateActivity.class));
    }

    @Test
    public void affiliateFromLinkIsAppliedAndItsTrialRefused() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity unknown = openLink("NOPE");
        // Waits for a toast to exist before its text is compared; comparing at once could read
        // null.
        Screens.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No group uses the code NOPE.", ShadowToast.getTextOfLatestToast());
        // optJSONObject returns null when the key is absent, so this passes only if the unknown
        // code left the user with no affiliate.
        assertNull(sServer.getState().user(EMAIL).optJSONObject("affiliate"));

        final Activity known = openLink("BVSDFUND");
        // The null check covers the view not existing yet; non-empty text marks the offer as
        // shown.
        Screens.until("the trial offer", () -> known.findViewById(R.id.text_message) != null
                && ((TextView) known.findViewById(R.id.text_message)).length() > 0);
        // getJSONObject throws if the key is missing, so this line also fails the test when the
        // known code was not stored.
        final JSONObject affiliate = sServer.getState().user(EMAIL).getJSONObject("affiliate");
        assertEquals("BVSDFUND", affiliate.getString("code"));

        // The trial it offers: claimed, refused by the server, said on screen
        ShadowToast.reset();
        // The toast was reset just before this click, so an older toast cannot satisfy the wait
        // below.
        known.findViewById(R.id.button_positive).performClick();
        Screens.until("the trial refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No full-access trial is available for this account.", ShadowToast.getTextOfLatestToast());
        // The refused claim must leave the account type at free.
        assertEquals("free", sServer.getState().user(EMAIL).getString("account_type"));
        // getNextStartedActivity takes the intent the claim screen started after the refusal from
        // the shadow's queue.
        assertEquals(CBLocationsActivity.class.getName(), shadowOf(known).getNextStartedActivity().getComponent().getClassName());
    }
}
