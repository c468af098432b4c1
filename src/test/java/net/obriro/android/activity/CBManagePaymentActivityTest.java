/*
 * Sets a stored user to paid full access and puts a card on file with auto-renew through the app's
 * API manager, then opens the manage-payment screen. It checks the card's last digits, the end
 * date and its label, switches auto-renew off and confirms the change on the server. It then edits
 * the card through the card screen, started for a result. Since the test launches that screen
 * itself, it hands the card screen's result back to the manage screen by hand, and the manage
 * screen then reloads and shows the new card.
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
import android.widget.EditText;
import android.widget.Switch;

import com.stripe.android.model.CardParams;

import java.time.LocalDate;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.PurchaseForm;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.TestBilling;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;
import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import server.ApiServer;
import server.State;

/**
 * Managing the subscription shows the card on file, switches auto-renew on the server
 * replacement, and changes the card through the card screen.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBManagePaymentActivityTest {

    private static final String EMAIL = "max@example.com";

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
    public void showsTheCardTogglesAutoRenewAndChangesTheCard() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        // Kept to build the expected date text below.
        final LocalDate end = LocalDate.now().plusDays(100);
        final State state = sServer.getState();
        synchronized (state) {
            state.user(EMAIL).put("account_type", "fullaccess-paid").put("full_access_end_date", end.toString());
        }
        final TestBilling billing = TestBilling.install(sServer, false);
        TestApp.allowLocation();
        final CBApiManager apiManager = CBApiManager.getInstance();
        // A token for a test card expiring 4/2040 is made through the billing helper and saved
        // with auto-renew on before the screen opens, so the screen has a card to show.
        apiManager.updatePaymentDetails(new UpdatePaymentDetailsParams().setFullAccessAutoRenewal(true)
                .setCardToken(billing.createCardToken(new CardParams("4242424242424242", 4, 2040, null, null, null)).getId()));

        final Activity activity = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBManagePaymentActivity.class));
        final Switch autoRenew = activity.findViewById(R.id.switch_auto_renew);
        // The switch becomes visible only once the payment details arrive.
        Screens.until("the payment details", () -> autoRenew.getVisibility() == View.VISIBLE);
        assertEquals("4242", PurchaseForm.text(activity, R.id.text_value_card_end_digits));
        // Month and day are padded to two digits and followed by the full year, separated by
        // slashes.
        assertEquals(String.format("%02d/%02d/%d", end.getMonthValue(), end.getDayOfMonth(), end.getYear()),
                PurchaseForm.text(activity, R.id.text_value_full_access_end_date));
        assertEquals(activity.getString(R.string.KFullAccessAutoRenewDate), PurchaseForm.text(activity, R.id.text_label_full_access_end_date));
        assertTrue(autoRenew.isChecked());
        assertTrue(autoRenew.isEnabled());

        autoRenew.performClick();
        // The label changes from the renew-date text to the end-date text when auto-renew is off,
        // and that change is what is awaited.
        Screens.until("auto-renew switched off", () -> PurchaseForm.text(activity, R.id.text_label_full_access_end_date)
                .equals(activity.getString(R.string.KFullAccessEndDate)));
        // Read back from the server to show that the switch changed the stored flag, not only the
        // screen.
        assertFalse(apiManager.getPaymentDetails(new GetPaymentDetailsParams()).getObject().isAutoRenewal());

        // the card screen, without the purchase parts
        activity.findViewById(R.id.button_edit_card).performClick();
        // The click starts the card screen for a result; idling lets that start happen before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so the result can later be delivered back for this same intent.
        final ShadowActivity.IntentForResult editCard = shadowOf(activity).getNextStartedActivityForResult();
        final Activity card = TestApp.start(editCard.intent);
        // Opened from here, the card screen hides the partner field and the disclaimer.
        assertEquals(View.GONE, card.findViewById(R.id.container_affiliate).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.checkbox_disclaimer).getVisibility());
        final View save = card.findViewById(R.id.button_save);
        Screens.until("the card screen's details", save::isEnabled);
        ((EditText)card.findViewById(R.id.edit_card_number)).setText("5555 5555 5555 4444");
        ((EditText)card.findViewById(R.id.edit_card_expiry)).setText(PurchaseForm.validExpiry());
        ((EditText)card.findViewById(R.id.edit_zip)).setText("80302");
        save.performClick();
        Screens.until("the new card saved", card::isFinishing);

        // The test launched the card screen itself, so the card screen's result code and intent
        // are passed back to the manage screen by hand, as the system would do when that screen
        // finishes.
        shadowOf(activity).receiveResult(editCard.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        // Waits for the new digits and the visible switch together, so both reflect the reloaded
        // details before the switch is checked.
        Screens.until("the new card shown", () -> PurchaseForm.text(activity, R.id.text_value_card_end_digits).equals("4444")
                && autoRenew.getVisibility() == View.VISIBLE);
        // changing the card keeps auto-renew as the user left it
        assertFalse(autoRenew.isChecked());
        // The server agrees with the switch: saving the new card did not turn auto-renew back on.
        assertFalse(apiManager.getPaymentDetails(new GetPaymentDetailsParams()).getObject().isAutoRenewal());
    }
}
