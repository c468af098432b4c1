/*
 * Makes a signed-in user a supporter of one group by calling the API client directly, then changes
 * the group on the promotions screen and follows the trial offer that the change starts. Order
 * matters on the promotions screen: it must show the current group before editing, the edit button
 * comes before typing, and the apply button comes after it. The claim screen is started from the
 * intent the promotions screen queued. Its positive button leads to the refusal, checked by the
 * toast and by the unchanged account type.
 */
package net.obriro.android.promotions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBAffiliateTrialClaimActivity;
import net.obriro.android.activity.CBPromotionsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.requests.params.UpdateUserAffiliateParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * My promotions: a supporter switches to a group that offers a trial; the trial claim screen
 * that follows is refused by the server replacement, and the app says so.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TrialClaimTest {

    private static final String EMAIL = "hal@example.com";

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
    public void trialOfANewGroupIsRefused() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        // A supporter of the running club since an earlier visit
        final UpdateUserAffiliateParams params = new UpdateUserAffiliateParams();
        // Set before the promotions screen opens, so the screen loads a user who already has a
        // group.
        params.setAffiliateCode("LODOCLUB");
        CBApiManager.getInstance().updateUserAffiliate(params);

        // My promotions: the group is switched
        final Activity promotions = TestApp.start(Links.follow(Links.view("obriro://my-promotions"), CBPromotionsActivity.class));
        final EditText group = promotions.findViewById(R.id.edit_affiliate);
        // The club's display name in the field confirms the screen has loaded the current
        // affiliate before it is edited.
        Screens.until("the current group", () -> "LoDo Running Club".contentEquals(group.getText()));
        // Pressed first; the new code is typed only after it, and apply is clicked last.
        promotions.findViewById(R.id.button_edit_affiliate).performClick();
        group.setText("BVSDFUND");
        promotions.findViewById(R.id.button_apply_affiliate).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it below.
        Screens.until("the trial offer", () -> shadowOf(promotions).peekNextStartedActivity() != null);
        assertEquals("BVSDFUND", sServer.getState().user(EMAIL).getJSONObject("affiliate").getString("code"));

        // The trial claim: refused by the server, said on screen
        final Intent offer = shadowOf(promotions).getNextStartedActivity();
        // Applying a group that offers a trial starts the claim screen.
        assertEquals(CBAffiliateTrialClaimActivity.class.getName(), offer.getComponent().getClassName());
        final Activity claim = TestApp.start(offer);
        final TextView message = claim.findViewById(R.id.text_message);
        // The claim button is pressed only once the offer's text is shown.
        Screens.until("the offer's text", () -> message.length() > 0);
        // Cleared so the assertion below reads the refusal's toast and not an earlier one.
        ShadowToast.reset();
        claim.findViewById(R.id.button_positive).performClick();
        // Finishing marks the refusal as handled, and the toast is read only after it.
        Screens.until("the refusal", claim::isFinishing);
        assertEquals("No full-access trial is available for this account.", ShadowToast.getTextOfLatestToast());
        assertEquals("free", sServer.getState().user(EMAIL).getString("account_type"));
    }
}
