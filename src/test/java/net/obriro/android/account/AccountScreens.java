package net.obriro.android.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import net.obriro.android.R;
import net.obriro.android.testing.Screens;

/**
 * The account screens' tests follow the app's dialogs and the results that screens started for a
 * result hand back.
 */
final class AccountScreens {

    private AccountScreens() {}

    /** The dialog the screen shows last, or null. */
    static DialogFragment shownDialog(FragmentActivity activity) {
        DialogFragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment)fragment).getDialog() != null
                    && ((DialogFragment)fragment).getDialog().isShowing()) {
                shown = (DialogFragment)fragment;
            }
        }
        return shown;
    }

    /** Waits for a dialog whose message holds the text (any dialog for ""). */
    static DialogFragment awaitDialog(FragmentActivity activity, String text) {
        Screens.until("a dialog saying " + text, () -> {
            final DialogFragment dialog = shownDialog(activity);
            final TextView message = dialog != null ? dialog.getDialog().findViewById(R.id.text_message) : null;
            return dialog != null && (text.isEmpty() || (message != null && message.getText().toString().contains(text)));
        });
        return shownDialog(activity);
    }

    static void press(DialogFragment dialog, int buttonId) {
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's animations run to their end. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void awaitFinish(Activity activity) {
        Screens.until(activity.getClass().getSimpleName() + " to finish", activity::isFinishing);
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    static void returnResult(Activity finished, Activity caller, Intent startIntent) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(startIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
