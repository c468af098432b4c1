package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.CBContextHelpManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Job 48: a free account's more menu offers purchase but no subscription, promotions or trial to
 * give; reset hints shows every hint again (going offline from here: OfflineTest).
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
        final FragmentActivity more = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));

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
    }
}
