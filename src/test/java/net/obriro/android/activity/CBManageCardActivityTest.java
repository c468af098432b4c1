/*
 * Sets a stored user to paid full access on the local server, installs the test billing helper,
 * which counts card-token requests, and opens the card screen with the extras the more menu
 * passes. It then presses save three times: with the disclaimer unticked, with an unknown partner
 * ID, and with a valid form. After each press it checks that no token was requested until the
 * last, which finishes the screen with a toast and RESULT_OK. The saved card and its auto-renew
 * flag are finally read back through the app's API manager.
 */
package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.PurchaseForm;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.TestBilling;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;
import server.State;

/**
 * A full-access user without a card enters one from the more menu (the card screen with
 * its partner field, price, charge notice and auto-renew disclaimer).
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBManageCardActivityTest {

    /**
     * Used both to store the signed-in user and to find that user in the server state.
     */
    private static final String EMAIL = "ira@example.com";

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Called with the same server that install was given, before that server stops.
        TestBilling.uninstall(sServer);
        sServer.stop();
    }

    @Test
    public void cardEnteredFromTheMoreMenuGoesOnFileWithAutoRenew() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        final State state = sServer.getState();
        // Locks the shared state object while the user is edited, as any other code holding the
        // same lock would expect.
        synchronized (state) {
            // The end date is 100 days from today, so the full access is still current whenever
            // the test runs.
            state.user(EMAIL).put("account_type", "fullaccess-paid").put("full_access_end_date", LocalDate.now().plusDays(100).toString());
        }
        // The returned helper is asked below how many card-token requests were made.
        final TestBilling billing = TestBilling.install(sServer, false);
        TestApp.allowLocation();

        // as the more menu opens it when the payment details hold no card
        final Activity activity = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBManageCardActivity.class)
                .putExtra("VALIDATE_CARD_EXPIRY_TO_RENEWAL", false)
                .putExtra("SHOW_AFFILIATE_FIELD", true)
                .putExtra("SHOW_PURCHASE_DETAILS", true)
                .putExtra("SHOW_CHARGE_NOTICE", true)
                .putExtra("SHOW_AUTO_RENEW_DISCLAIMER", true));
        final View save = activity.findViewById(R.id.button_save);
        // Save stays disabled until the payment details load, so its enabled state is the signal
        // to go on.
        Screens.until("the payment details", save::isEnabled);
        assertEquals("Full access for one year in Boulder", PurchaseForm.text(activity, R.id.text_full_access_details));
        assertEquals("$ 29.99", PurchaseForm.text(activity, R.id.text_full_access_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_charge_notice).getVisibility());

        ((EditText)activity.findViewById(R.id.edit_card_number)).setText("4242 4242 4242 4242");
        ((EditText)activity.findViewById(R.id.edit_card_expiry)).setText(PurchaseForm.validExpiry());
        ((EditText)activity.findViewById(R.id.edit_zip)).setText("80302");

        // the disclaimer is not ticked: nothing leaves the device
        save.performClick();
        // Runs queued main-thread work, so any request the click would post has had its chance
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, billing.tokenRequests());

        // an unknown partner ID is refused before the card is tokenized
        ((CheckBox)activity.findViewById(R.id.checkbox_disclaimer)).setChecked(true);
        ((EditText)activity.findViewById(R.id.edit_affiliate)).setText("NOSUCH");
        save.performClick();
        final TextView affiliateError = activity.findViewById(R.id.text_error_affiliate);
        // The error text appears only after the partner ID has been checked, so the test waits for
        // it; the token count still being 0 then shows that the check came first.
        Screens.until("the partner's refusal", () -> affiliateError.length() > 0);
        assertEquals(0, billing.tokenRequests());
        assertFalse(activity.isFinishing());

        ((EditText)activity.findViewById(R.id.edit_affiliate)).setText(null);
        save.performClick();
        Screens.until("the card saved", activity::isFinishing);
        assertEquals(activity.getString(R.string.KCardSaved), ShadowToast.getTextOfLatestToast());
        // RESULT_OK tells a caller that opened the screen for a result that a card was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Read from the server through the app's API manager, so this checks what was stored
        // rather than what the screen shows.
        final PaymentDetails onFile = CBApiManager.getInstance().getPaymentDetails(new GetPaymentDetailsParams()).getObject();
        assertEquals("4242", onFile.getCardEndDigits());
        assertTrue(onFile.isAutoRenewal());
    }
}
