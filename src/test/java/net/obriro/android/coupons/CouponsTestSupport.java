package net.obriro.android.coupons;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.fragment.dialog.RedemptionConfirmationDialog;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the coupon, reminder and punchcard tests.
 */
public final class CouponsTestSupport {

    private static final long TIMEOUT_MS = 60000L;

    private CouponsTestSupport() {}

    /** Opens a link in the app's scheme as the system hands it over, up to the screen of the given class. */
    public static <T extends Activity> T openLink(String path, Class<T> screen) throws Exception {
        final Intent intent = Links.follow(Links.view(CBDeepLink.APPLICATION_SCHEME + "://" + path), screen);
        assertNotNull(path + " did not lead to " + screen.getSimpleName(), intent);
        return screen.cast(TestApp.start(intent));
    }

    /** The texts that the shown text views under the view show. */
    static List<String> shownTexts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView)view).length() > 0) {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, while the app's other threads work. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens coupon 1000, taps the button that shows the dialog of the given class, turns the screen, checks that
     * the screen goes on without that dialog, and taps the button again: returns the dialog shown anew.
     */
    static Dialog shownAgainAfterTurning(int buttonId, Class<? extends DialogFragment> type) throws Exception {
        final ActivityController<CBCouponDetailsActivity> turned = Robolectric.buildActivity(CBCouponDetailsActivity.class,
                Links.follow(Links.view(CBDeepLink.APPLICATION_SCHEME + "://coupon/1000"), CBCouponDetailsActivity.class)).setup();
        waitFor("the coupon", () -> ((TextView)turned.get().findViewById(R.id.text_offer)).length() > 0);
        turned.get().findViewById(buttonId).performClick();
        shown(turned.get(), type);
        turned.recreate();
        waitFor("the coupon", () -> ((TextView)turned.get().findViewById(R.id.text_offer)).length() > 0);
        assertNull(find(turned.get(), type));
        turned.get().findViewById(buttonId).performClick();
        return shown(turned.get(), type);
    }

    /** The dialog of the newest dialog fragment of the given class, once its show and hide animations have run. */
    static Dialog shown(FragmentActivity activity, Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final DialogFragment fragment = find(activity, type);
        assertNotNull(type.getSimpleName() + " is not shown", fragment);
        return fragment.getDialog();
    }

    /** The newest added fragment of the given class in the screen and its fragments, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment fragment : manager.getFragments()) {
            final T inside = find(fragment.getChildFragmentManager(), type);
            found = inside != null ? inside : type.isInstance(fragment) && fragment.isAdded() ? type.cast(fragment) : found;
        }
        return found;
    }

    /**
     * A finger on the dialog puts its window in touch mode, as on a device (Robolectric's windows
     * start outside it, where lists select their first enabled row instead of the one asked for).
     */
    static void touch(Dialog dialog) throws Exception {
        final View decor = dialog.getWindow().getDecorView();
        final Object root = View.class.getMethod("getViewRootImpl").invoke(decor);
        root.getClass().getMethod("touchModeChanged", boolean.class).invoke(root, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the redeem button of a coupon or punchcard screen and confirms in the dialog that
     * opens; returns the redeem screen that the app starts, shown.
     */
    public static Activity confirmRedeem(FragmentActivity screen, int redeemButtonId) throws Exception {
        screen.findViewById(redeemButtonId).performClick();
        final Dialog confirmation = shown(screen, RedemptionConfirmationDialog.class);
        waitFor("the offer's redemption details", () -> confirmation.findViewById(R.id.container_progress).getVisibility() == View.GONE);
        confirmation.findViewById(R.id.button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return TestApp.start(shadowOf(screen).peekNextStartedActivityForResult().intent);
    }

    /** Presses Done on the redeem screen and hands its result back to the screen that started it, as the system does. */
    public static void done(Activity redeemScreen, Activity caller) {
        redeemScreen.findViewById(R.id.button_done).performClick();
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(redeemScreen).getResultCode(), shadowOf(redeemScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
