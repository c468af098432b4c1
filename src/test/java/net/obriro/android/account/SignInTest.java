package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBSignInAccountActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Job 5: onboarding's choice screen opens the sign-in screen; a wrong password shows the
 * replacement's error, a forgotten password sends the reset e-mail, the right password lands on
 * the feed.
 */
@RunWith(AppTestRunner.class)
public class SignInTest {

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
    public void signInShowsAWrongPasswordSendsTheResetAndLandsOnTheFeed() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("ada@example.com", "secret123");
        CBApiManager.getInstance().logout();

        final Activity onboarding = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBOnboardingActivity.class));
        final Intent choiceIntent = TestApp.nextStartedActivity(1000);
        final Activity choice = TestApp.start(choiceIntent);
        choice.findViewById(R.id.button_sign_in).performClick();
        final Intent signInIntent = TestApp.nextStartedActivity(1000);
        final FragmentActivity signIn = (FragmentActivity)TestApp.start(signInIntent);
        assertEquals(CBSignInAccountActivity.class, signIn.getClass());

        ((EditText)signIn.findViewById(R.id.edit_email)).setText("ada@example.com");
        ((EditText)signIn.findViewById(R.id.edit_password)).setText("wrong-password");
        signIn.findViewById(R.id.button_sign_in).performClick();
        AccountScreens.press(AccountScreens.awaitDialog("The e-mail or password is incorrect."), R.id.button_positive);
        assertNull(CBApiManager.getInstance().getUserSession());

        signIn.findViewById(R.id.text_forgot_password).performClick();
        final Dialog dialog = AccountScreens.awaitDialog("");
        ((EditText)dialog.findViewById(R.id.edit_input)).setText("ada@example.com");
        AccountScreens.press(dialog, R.id.button_positive);
        AccountScreens.press(AccountScreens.awaitDialog("reset your password to ada@example.com"), R.id.button_positive);

        ((EditText)signIn.findViewById(R.id.edit_password)).setText("secret123");
        signIn.findViewById(R.id.button_sign_in).performClick();
        Screens.until("the screen to finish", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertNotNull(CBApiManager.getInstance().getUserSession());

        AccountScreens.returnResult(signIn, choice, signInIntent);
        AccountScreens.returnResult(choice, onboarding, choiceIntent);
        onboarding.findViewById(R.id.button_free).performClick();
        assertEquals(CBFeedActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
