package net.obriro.android.testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import net.obriro.android.R;
import net.obriro.android.activity.CBPurchaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import server.State;

/**
 * The purchase screen as a person uses it: signed in, opened as the app's menus and links open
 * it, and its card form filled in.
 */
public final class PurchaseForm {

    private PurchaseForm() {}

    /** Signs in and opens the purchase screen with the extras, once its prices have loaded. */
    public static Activity open(String email, Intent extras) throws Throwable {
        TestApp.storeSignedInUser(email, "secret123");
        TestApp.allowLocation();
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CBPurchaseActivity.class).putExtras(extras);
        final Activity activity = Robolectric.buildActivity(CBPurchaseActivity.class, intent).setup().get();
        final View purchase = activity.findViewById(R.id.button_purchase);
        Screens.until("the prices", () -> purchase.getVisibility() == View.VISIBLE && purchase.isEnabled());
        return activity;
    }

    /** Types the card, its expiry and a zip code, and ticks the auto-renew disclaimer. */
    public static void enterCard(Activity activity, String number, String expiry) {
        ((EditText)activity.findViewById(R.id.edit_card_number)).setText(number);
        ((EditText)activity.findViewById(R.id.edit_card_expiry)).setText(expiry);
        ((EditText)activity.findViewById(R.id.edit_zip)).setText("80302");
        ((CheckBox)activity.findViewById(R.id.checkbox_disclaimer)).setChecked(true);
    }

    /** December, three years on ("12/29" in 2026), typed as MM/YY. */
    public static String validExpiry() {
        return "12/" + (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100;
    }

    public static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** The account type that the server replacement holds for the user. */
    public static String accountType(ApiServer server, String email) {
        final State state = server.getState();
        synchronized (state) {
            return state.user(email).optString("account_type");
        }
    }
}
