package net.obriro.android.activity;

import static net.obriro.android.testing.PurchaseForm.enterCard;
import static net.obriro.android.testing.PurchaseForm.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;


import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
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
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Buying full access. The card is checked on the device before any request, and billing
 * answers unpaid: the account stays free.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBPurchaseActivityTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestBilling.uninstall(sServer);
        sServer.stop();
    }

    @Test
    public void invalidCardIsRefusedOnTheDeviceAndAValidOneEndsUnpaid() throws Throwable {
        final Activity activity = PurchaseForm.open("pat@example.com", new Intent());
        final Button purchase = activity.findViewById(R.id.button_purchase);

        // a wrong check digit and an expiry without its year
        enterCard(activity, "4242 4242 4242 4241", "04");
        purchase.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.KErrCardNumberInvalid), text(activity, R.id.text_error_card_number));
        assertEquals(activity.getString(R.string.KErrCardExpirationInvalid), text(activity, R.id.text_error_card_expiry));
        assertEquals(activity.getString(R.string.KPurchaseNow), purchase.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // the scan button asks card.io for the card and its expiry (its result can't be delivered
        // here: card.io's classes lack the stack maps that the JVM's verifier needs)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.button_scan_card).performClick();
        final Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("io.card.payment.CardIOActivity", scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("io.card.payment.requireExpiry", false));

        enterCard(activity, "4242424242424242", PurchaseForm.validExpiry());
        assertEquals("4242 4242 4242 4242", text(activity, R.id.edit_card_number));

        // billing can't be reached: the card is declined before anything is charged
        purchase.performClick();
        Screens.until("the decline", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment declined: billing is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.KPurchaseNow), purchase.getText().toString());

        // with a token from billing, the server still takes no payment
        final TestBilling billing = TestBilling.install(sServer, false);
        purchase.performClick();
        Screens.until("the server's answer", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("The payment could not be completed. You have not been charged.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, billing.tokenRequests());
        assertEquals("free", PurchaseForm.accountType(sServer, "pat@example.com"));
        assertFalse(activity.isFinishing());

        // a link with a discount code the server doesn't know: the code is refused on the screen
        final Activity linked = TestApp.start(Links.follow(Links.view("obriro://purchase?discount_code=WINTER-10"),
                CBPurchaseActivity.class));
        Screens.until("the refused code", () -> text(linked, R.id.text_error_discount).length() > 0);
        assertEquals("The code WINTER-10 is not valid.", text(linked, R.id.text_error_discount));
    }
}
