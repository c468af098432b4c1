/*
 * Checks the reward of a filled punchcard. PunchcardsTest's helper gives punchcard 502 three
 * punches. The test then goes from the more screen to my punchcards, waits for the filled list to
 * show the card, and taps its first row. The details screen is started for a result and offers the
 * reward, and redeeming it publishes one job. The results are handed back by hand, from the redeem
 * screen to details and from details to punchcards, as the system would do. The filled list must
 * then drop the card, with no job left to publish.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBPunchcardDetailsActivity;
import net.obriro.android.activity.CBPunchcardsActivity;
import net.obriro.android.api.CBRedeemService;
import net.obriro.android.fragment.CBFilledPunchcardsListFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.ApiServer;

/**
 * A filled punchcard, opened from my punchcards, offers its reward, which is redeemed
 * once: the card then leaves the filled cards.
 */
@RunWith(AppTestRunner.class)
public class PunchcardRewardTest {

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
    public void filledPunchcardsRewardIsRedeemedOnce() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("jay@example.org", "s3cret pass");
        // Three punches fill this card, which the filled list confirms when it shows the card
        // below.
        PunchcardsTest.punch("502", "MB-PUNCH", 3);

        final CBMoreActivity more = CouponsTestSupport.openLink("more", CBMoreActivity.class);
        more.findViewById(R.id.more_option_my_punchcards).performClick();
        // Each screen is started by taking the intent the previous screen asked for and passing it
        // to TestApp, since Robolectric does not launch it by itself.
        final CBPunchcardsActivity punchcards = (CBPunchcardsActivity)TestApp.start(shadowOf(more).getNextStartedActivity());
        final View filled = CouponsTestSupport.find(punchcards, CBFilledPunchcardsListFragment.class).getView();
        CouponsTestSupport.waitFor("the filled card", () -> CouponsTestSupport.shownTexts(filled).contains("Mesa Bikes"));
        final ListView list = filled.findViewById(R.id.list_punchcards);
        // The first row is tapped through performItemClick with its view, position 0 and its
        // adapter id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        // The intent is kept because the details result must later be returned against it.
        final Intent detailsIntent = shadowOf(punchcards).getNextStartedActivityForResult().intent;
        final CBPunchcardDetailsActivity details = (CBPunchcardDetailsActivity)TestApp.start(detailsIntent);
        assertEquals("Fourth tune-up free", ((TextView)details.findViewById(R.id.text_offer)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_redeem).getVisibility());

        final Activity redeem = CouponsTestSupport.confirmRedeem(details, R.id.button_redeem);
        assertEquals("Fourth tune-up free", ((TextView)redeem.findViewById(R.id.text_offer)).getText().toString());
        // The redemption is published while online and before Done is pressed, so exactly one job
        // runs.
        assertEquals(1, Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class));
        CouponsTestSupport.done(redeem, details);
        // The details screen's result is returned to punchcards against the same intent, after
        // which the filled list is expected to reload.
        shadowOf(punchcards).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        CouponsTestSupport.waitFor("the filled cards reloaded", () -> !CouponsTestSupport.shownTexts(filled).contains("Mesa Bikes"));
        // No job is left to run, so the redemption was published only once.
        assertEquals(0, Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class));
        assertFalse(CouponsTestSupport.shownTexts(filled).contains("Fourth tune-up free"));
    }
}
