package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.time.LocalDate;

import net.obriro.android.CBContextHelpManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBManageCardActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBQueryDontLoseYourCouponsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/**
 * A free account's more menu offers purchase but no subscription, promotions or trial to
 * give; reset hints shows every hint again (going offline from here: OfflineTest). Back in the app
 * once the account is paid up to 12 days from now with no card, the payment details the app
 * fetched show the end date in the "Don't lose your coupons" prompt, and manage subscription
 * leads to the card screen.
 */
@RunWith(AppTestRunner.class)
public class MoreTest {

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
    public void optionsFollowTheAccountTypeAndResetHintsShowsThemAgain() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("eve@example.com", "secret123");
        final ActivityController<CBMoreActivity> controller = Robolectric.buildActivity(CBMoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final FragmentActivity more = controller.get();

        assertEquals("eve@example.com", ((TextView)more.findViewById(R.id.container_status).findViewById(R.id.text_email)).getText().toString());
        assertEquals(more.getString(R.string.KPurchaseFullAccess),
                ((TextView)more.findViewById(R.id.more_option_purchase_full_access).findViewById(R.id.text_label)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.more_option_manage_subscription).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.more_option_my_promotions).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.more_option_give_trial).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_option_my_punchcards).getVisibility());

        final CBContextHelpManager hints = CBContextHelpManager.getInstance();
        hints.setAcknowledged(CBContextHelpManager.ID_FIRST_REMINDER_SET, true);
        more.findViewById(R.id.more_option_reset_hints).performClick();
        AccountScreens.press(AccountScreens.awaitDialog("Show all hints again?"), R.id.button_positive);
        AccountScreens.press(AccountScreens.awaitDialog(""), R.id.button_positive);
        assertFalse(hints.isAcknowledged(CBContextHelpManager.ID_FIRST_REMINDER_SET));

        // Test code makes the account full access (the server replacement grants none) and asks
        // for the prompt; signing in again reads it. Then the app goes away and comes back.
        final LocalDate end = LocalDate.now().plusDays(12);
        synchronized (sServer.getState()) {
            sServer.getState().user("eve@example.com").put("account_type", "fullaccess-paid")
                    .put("full_access_end_date", end.toString()).put("dont_lose_your_coupons_show_screen", 1);
        }
        TestApp.signIn("eve@example.com", "secret123");
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();

        final String date = String.format("%02d/%02d/%d", end.getMonthValue(), end.getDayOfMonth(), end.getYear());
        final TextView subscription = more.findViewById(R.id.more_option_manage_subscription).findViewById(R.id.text_label);
        Screens.until("the payment details", () -> subscription.getText().toString().contains(date));
        final Intent prompt = TestApp.nextStartedActivity(1000);
        assertEquals(CBQueryDontLoseYourCouponsActivity.class.getName(), prompt.getComponent().getClassName());
        final View page = ((FragmentActivity)TestApp.start(prompt)).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_query_dont_lose_your_coupons).getView();
        assertEquals("Your full access ends on " + date + ". Renew to keep your coupons.",
                ((TextView)page.findViewById(R.id.text_description)).getText().toString());

        more.findViewById(R.id.more_option_manage_subscription).performClick();
        assertEquals(CBManageCardActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
