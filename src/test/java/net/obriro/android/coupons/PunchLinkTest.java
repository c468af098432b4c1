/*
 * Opens a punch link for punchcard 501 with two punches; the code is PunchCodes' encoded payload,
 * URI-encoded into the path, and the link leads to the feed screen. The test waits until the punch
 * publisher job reports one run. It then checks that the server count is two and that the feed
 * shows a result dialog with the added count.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.api.CBPunchingService;
import net.obriro.android.fragment.dialog.PunchScanResultDialogFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.ApiServer;

/**
 * A punch link adds its punches once published, and the screen open then shows what was
 * punched.
 */
@RunWith(AppTestRunner.class)
public class PunchLinkTest {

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
    public void punchLinkAddsItsPunches() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("hal@example.org", "s3cret pass");

        final CBFeedActivity feed = CouponsTestSupport.openLink("punch/" + Uri.encode(PunchCodes.punches("501", "MHP-PUNCH", 2)),
                CBFeedActivity.class);
        // The condition runs pending publisher jobs on each poll and holds only when a call runs
        // exactly one; a call that runs none keeps the wait going.
        CouponsTestSupport.waitFor("the journaled punch", () -> Jobs.runPending(CBPunchingService.PunchcardScansPublisherJobService.class) == 1);

        assertEquals(2, PunchcardsTest.punches("501"));
        final Dialog result = CouponsTestSupport.shown(feed, PunchScanResultDialogFragment.class);
        assertEquals("Added 2 punches.", ((TextView)result.findViewById(R.id.text_message)).getText().toString());
    }
}
