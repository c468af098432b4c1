package net.obriro.android.coupons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBPunchcardsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.requests.params.GetPunchcardsParams;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.ApiServer;

/**
 * My punchcards, from the more menu, open on the tab the server names (filled, as one
 * card is full) and the active tab lists the cards being filled.
 */
@RunWith(AppTestRunner.class)
public class PunchcardsTest {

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
    public void myPunchcardsShowTheFilledAndTheActiveCards() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("ivy@example.org", "s3cret pass");
        punch("502", "MB-PUNCH", 3);
        punch("500", "FC-PUNCH", 1);

        final CBMoreActivity more = CouponsTestSupport.openLink("more", CBMoreActivity.class);
        more.findViewById(R.id.more_option_my_punchcards).performClick();
        final CBPunchcardsActivity punchcards = (CBPunchcardsActivity)TestApp.start(shadowOf(more).getNextStartedActivity());

        CouponsTestSupport.waitFor("the filled cards", () -> CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Mesa Bikes"));
        assertTrue(((CompoundButton)punchcards.findViewById(R.id.button_tab_filled)).isChecked());
        assertFalse(CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Flatiron Coffee"));

        punchcards.findViewById(R.id.button_tab_active).performClick();
        CouponsTestSupport.waitFor("the active cards", () -> CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Flatiron Coffee"));
        assertFalse(CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Mesa Bikes"));
    }

    /** The punches on the user's card of the punchcard, as the server counts them. */
    static int punches(String punchcardId) throws Throwable {
        for (Punchcard card : CBApiManager.getInstance().getPunchcards(new GetPunchcardsParams().setFilter(GetPunchcardsParams.Filter.ALL)
                .setLatitude(TestApp.LATITUDE).setLongitude(TestApp.LONGITUDE)).getObject()) {
            if (punchcardId.equals(card.getPunchcardId())) {
                return card.getPunches();
            }
        }
        return 0;
    }

    /** Punches counted on the user's card beforehand, as the business's code would add them. */
    static void punch(String punchcardId, String code, int count) throws Throwable {
        final PunchcardPunch punch = new PunchcardPunch();
        punch.setPunchcardId(punchcardId);
        punch.setCode(code);
        punch.setCount(count);
        final PunchcardScan scan = new PunchcardScan();
        scan.setPunchcardPunches(new PunchcardPunch[] { punch });
        final PublishPunchcardScansParams params = new PublishPunchcardScansParams();
        params.setPunchcardScans(new PunchcardScan[] { scan });
        CBApiManager.getInstance().publishPunchcardScans(params, null);
    }
}
