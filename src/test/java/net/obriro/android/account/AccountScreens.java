package net.obriro.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.testing.Screens;

import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens' tests follow the app's dialogs and the results that screens started for a
 * result hand back.
 */
final class AccountScreens {

    private AccountScreens() {}

    /** Waits for a shown dialog whose message holds the text (the last one shown for ""). */
    static Dialog awaitDialog(String text) {
        final Dialog[] found = new Dialog[1];
        Screens.until("a dialog saying " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                final TextView message = dialog.findViewById(R.id.text_message);
                if (dialog.isShowing() && (text.isEmpty() || (message != null && message.getText().toString().contains(text)))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void press(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    static void returnResult(Activity finished, Activity caller, Intent startIntent) {
        Screens.until(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        shadowOf(caller).receiveResult(startIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
