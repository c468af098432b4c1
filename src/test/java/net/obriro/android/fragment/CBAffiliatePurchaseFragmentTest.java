/*
 * Drives a purchase begun from a partner link against the test server. The partner screen is
 * started with a partner that carries only a code. Its purchase offer is clicked, and the purchase
 * screen it requests for a result is started by hand. A card is entered and the purchase is made,
 * then the OK result is fed back to the partner screen. The server and the billing stub are set up
 * per class, and billing is removed before the server stops. Each wait polls the screen through
 * Screens.until until a view reaches the state the test needs.
 */
package net.obriro.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.activity.CBUpdateAffiliateActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.PurchaseForm;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.TestBilling;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import server.ApiServer;

/**
 * From a partner's link: a free user who takes a partner without a trial is offered the
 * purchase, which (with billing set to paid by this test) ends back in the partner flow rather than
 * on the feed, the partner's credit shown on the way.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBAffiliatePurchaseFragmentTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Billing is uninstalled before the server stops, the reverse of the order the test
        // installs them in.
        TestBilling.uninstall(sServer);
        sServer.stop();
    }

    @Test
    public void partnerWithoutTrialOffersThePurchaseAndReturnsToThePartnerFlow() throws Throwable {
        TestApp.storeSignedInUser("rae@example.com", "secret123");
        // The true argument is the "billing set to paid" of the class comment, so the account is
        // expected to end as fullaccess-paid.
        TestBilling.install(sServer, true);
        TestApp.allowLocation();

        // as the partner link opens it
        final Activity partner = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBUpdateAffiliateActivity.class)
                .putExtra("UPDATE_AFFILIATE", affiliate("LODOCLUB")));
        Screens.until("the purchase offer", () -> partner.findViewById(R.id.button_positive) != null);
        assertEquals("Your purchase supports LoDo Running Club.", PurchaseForm.text(partner, R.id.text_message));

        partner.findViewById(R.id.button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The partner screen starts the purchase for a result, and this request keeps the intent
        // so the same one can be passed back through receiveResult at the end.
        final ShadowActivity.IntentForResult toPurchase = shadowOf(partner).getNextStartedActivityForResult();
        assertEquals(CBPurchaseActivity.class.getName(), toPurchase.intent.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the purchase screen is launched from
        // the captured intent.
        final Activity purchase = TestApp.start(toPurchase.intent);
        final View button = purchase.findViewById(R.id.button_purchase);
        Screens.until("the prices", () -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        assertEquals("LoDo Running Club", PurchaseForm.text(purchase, R.id.edit_affiliate));
        assertEquals("$3.00 of every pass goes to the club", PurchaseForm.text(purchase, R.id.text_affiliate_details));

        PurchaseForm.enterCard(purchase, "4242 4242 4242 4242", PurchaseForm.validExpiry());
        // Drains every intent started so far, so the null check after the purchase sees only what
        // the purchase itself starts.
        while (TestApp.nextStartedActivity(0) != null) {
            // the screens started so far
        }
        button.performClick();
        // Finishing marks the purchase as done; the result code is read only after it.
        Screens.until("the purchase", purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // it only finishes: no feed
        assertNull(TestApp.nextStartedActivity(0));
        // The server's record confirms the purchase really went through, beyond the screen's
        // result code.
        assertEquals("fullaccess-paid", PurchaseForm.accountType(sServer, "rae@example.com"));

        // back in the partner flow, which ends on popular offers
        shadowOf(partner).receiveResult(toPurchase.intent, Activity.RESULT_OK, null);
        // Feeding the OK result back must lead the partner flow to the locations screen within
        // 1000 ms, with the partner screen finishing.
        assertEquals(CBLocationsActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
        assertTrue(partner.isFinishing());
    }

    /**
     * Builds a partner that holds only a code, so the club name and credit checked above must come
     * from the server.
     */
    private static CBAffiliate affiliate(String code) {
        final CBAffiliate affiliate = new CBAffiliate();
        affiliate.setCode(code);
        return affiliate;
    }
}
