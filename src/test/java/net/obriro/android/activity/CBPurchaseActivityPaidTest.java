/*
 * Runs one test against a local API server started once for the class. Billing is installed to
 * answer paid, and the purchase screen is opened with a discount code in its intent. The test
 * checks the discount and total shown, enters a card and purchases. It then checks the feed screen
 * that starts, the success toast, the account type the server now holds and the finished screen's
 * result. Teardown removes billing from the server before stopping it.
 */
package net.obriro.android.activity;

import static net.obriro.android.testing.PurchaseForm.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.PurchaseForm;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.TestBilling;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * With billing set to paid by this test: a purchase from a link carrying a discount code
 * charges the discounted price and makes the account full access.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBPurchaseActivityPaidTest {

    /**
     * Set by the class-level setup and used by the test and the teardown.
     */
    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Reverses the TestBilling.install the test makes on this server, while that server is
        // still running.
        TestBilling.uninstall(sServer);
        sServer.stop();
    }

    @Test
    public void discountedPurchaseWithPaidBillingMakesTheAccountFullAccess() throws Throwable {
        // The true flag makes billing answer paid; it has to be in place before the purchase
        // button is clicked.
        TestBilling.install(sServer, true);
        final Activity activity = PurchaseForm.open("kim@example.com",
                new Intent().putExtra(CBPurchaseActivity.EXTRA_DISCOUNT_CODE, "spring5"));

        assertEquals("Spring discount: $5.00 off", text(activity, R.id.text_discount_details));
        // The amount field holds the bare number. The total follows the comment below: $29.99 −
        // $5.00 = $24.99, and $24.99 × 1.0845 = $27.10 after rounding to cents.
        assertEquals("5.00", text(activity, R.id.text_discount_amount));
        // Boulder: $29.99 less $5.00, plus 8.45 % tax
        assertEquals("$27.10", text(activity, R.id.text_total_price));
        assertEquals(activity.getString(R.string.KAppliedU), ((Button)activity.findViewById(R.id.button_apply_discount)).getText().toString());

        PurchaseForm.enterCard(activity, "5555 5555 5555 4444", PurchaseForm.validExpiry());
        activity.findViewById(R.id.button_purchase).performClick();

        // The purchase finishes asynchronously, so the test waits for the next started screen
        // instead of checking right after the click; a null here means no screen started within
        // the wait.
        final Intent feed = TestApp.nextStartedActivity(15000);
        assertNotNull(feed);
        assertEquals(CBFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(activity.getString(R.string.KPurchaseSuccessful), ShadowToast.getTextOfLatestToast());
        // Read back from the server rather than the screen, so this shows that the account change
        // was recorded there.
        assertEquals("fullaccess-paid", PurchaseForm.accountType(sServer, "kim@example.com"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
