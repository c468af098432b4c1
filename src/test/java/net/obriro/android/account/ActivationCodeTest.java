/*
 * Signs a user in, opens the activation code screen from the more menu and enters two codes the
 * server replacement does not know. It checks that both are refused and that the server still
 * records the account type as free. The two refusals take different forms: the code beginning with
 * 99 is refused in a toast, the other as an error on the input field.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.activity.CBActivationCodeActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.Screens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Codes the replacement doesn't know are refused, both a full-access code ("99…", checked
 * first) and any other code, and the account stays free.
 */
@RunWith(AppTestRunner.class)
public class ActivationCodeTest {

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
    public void unknownCodesAreRefused() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("ray@example.com", "secret123");
        final FragmentActivity more = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        more.findViewById(R.id.more_option_enter_activation_code).performClick();
        final Intent codeIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBActivationCodeActivity.class.getName(), codeIntent.getComponent().getClassName());
        final FragmentActivity screen = (FragmentActivity)TestApp.start(codeIntent);
        final EditText code = screen.findViewById(R.id.edit_activation_code);

        code.setText("9912345678901234");
        // The field groups the digits as they are set: the 16 digits 9912345678901234 become four
        // groups of four joined by dashes.
        assertEquals("9912-3456-7890-1234", code.getText().toString());
        screen.findViewById(R.id.button_activate).performClick();
        // String.valueOf turns a missing toast text into the string null, so the check stays false
        // rather than throwing while it waits.
        Screens.until("the refusal", () -> "This code is not valid.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        code.setText("1234567812345678");
        screen.findViewById(R.id.button_activate).performClick();
        // Any other code is refused on the field itself as its error text, and the screen stays
        // open.
        Screens.until("the refusal", () -> "This code is not valid.".equals(String.valueOf(code.getError())));
        assertFalse(screen.isFinishing());
        // The server's record is read directly, so a refused code must not have changed the
        // account type.
        assertEquals("free", sServer.getState().user("ray@example.com").getString("account_type"));
    }
}
