/*
 * Drives CBAccountSettingsActivity through three nickname saves against the server replacement and
 * checks the server's stored nickname after each. The first save is cancelled while it waits for a
 * location, the second uses a wrong password, and the third succeeds and finishes the screen. Each
 * save first asks for the password in a dialog, and the check waits for a location fix when none
 * is known. A second run of the screen then opens the licences list and logs out. Logging out
 * routes through CBRootActivity to onboarding and clears the session.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.activity.CBAccountSettingsActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A new nickname is saved only after the password check passes, and not when the user cancels
 * the check's wait for a location; the licences screen opens; logging out goes back to
 * onboarding without a session.
 */
@RunWith(AppTestRunner.class)
public class AccountSettingsTest {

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
    public void nicknameChangesAfterThePasswordCheckAndLogOutReturnsToOnboarding() throws Throwable {
        // Location is not allowed at this point, so the first password check has no fix and has to
        // wait.
        TestApp.signIn("lin@example.com", "secret123");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CBAccountSettingsActivity.class);
        final FragmentActivity settings = (FragmentActivity)TestApp.start(intent);

        // With no location known the check waits for a fix; the user cancels that wait, and a
        // later fix saves nothing
        ((EditText)settings.findViewById(R.id.edit_nickname)).setText("Lin Q");
        settings.findViewById(R.id.button_save).performClick();
        ((EditText)AccountScreens.awaitDialog("").findViewById(R.id.edit_input)).setText("secret123");
        AccountScreens.press(Screens.shownDialog(), R.id.button_positive);
        final Dialog waiting = Screens.shownDialog();
        // Cancelling the wait must drop the pending save: location is allowed afterwards and a fix
        // arrives, yet the server's nickname is still the original lin.
        AccountScreens.press(waiting, R.id.button_cancel);
        assertFalse(waiting.isShowing());
        TestApp.allowLocation();
        Screens.until("the fix", () -> CBLocationManager.getInstance().getLastLocation() != null);
        assertEquals("lin", sServer.getState().user("lin@example.com").getString("nickname"));

        ((EditText)settings.findViewById(R.id.edit_nickname)).setText("Lin Q");
        settings.findViewById(R.id.button_save).performClick();
        ((EditText)AccountScreens.awaitDialog("").findViewById(R.id.edit_input)).setText("not-it");
        AccountScreens.press(Screens.shownDialog(), R.id.button_positive);
        // The wrong password is refused with the server's message in an error dialog, which is
        // dismissed before the stored nickname is checked again.
        AccountScreens.press(AccountScreens.awaitDialog("The e-mail or password is incorrect."), R.id.button_positive);
        assertEquals("lin", sServer.getState().user("lin@example.com").getString("nickname"));

        // The field still holds Lin Q from the last attempt, so it is not set again. A fix now
        // exists, so this time a right password saves the nickname and the screen finishes.
        settings.findViewById(R.id.button_save).performClick();
        ((EditText)AccountScreens.awaitDialog("").findViewById(R.id.edit_input)).setText("secret123");
        AccountScreens.press(Screens.shownDialog(), R.id.button_positive);
        Screens.until("the screen to finish", settings::isFinishing);
        assertEquals("Lin Q", sServer.getState().user("lin@example.com").getString("nickname"));
        // The local session's user details are updated as well as the server's record.
        assertEquals("Lin Q", CBApiManager.getInstance().getUserSession().getUserDetails().getNickname());

        final FragmentActivity again = (FragmentActivity)TestApp.start(intent);
        again.findViewById(R.id.text_licenses).performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
        again.findViewById(R.id.button_logout).performClick();
        final Intent root = TestApp.nextStartedActivity(1000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        // The root screen carries the onboarding intent as a Parcelable extra under
        // EXTRA_FORWARD_ACTIVITY_INTENT, the screen it forwards to.
        assertEquals(CBOnboardingActivity.class.getName(),
                ((Intent)root.getParcelableExtra("EXTRA_FORWARD_ACTIVITY_INTENT")).getComponent().getClassName());
        // After logout CBApiManager holds no user session.
        assertNull(CBApiManager.getInstance().getUserSession());
    }
}
