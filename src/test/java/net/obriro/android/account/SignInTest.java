/*
 * Runs the sign-in flow from onboarding: a wrong password shows an error and leaves no session,
 * the forgotten-password dialog sends a reset request, and the right password finishes the screen
 * with RESULT_OK and a session. Results are passed back from screen to screen, onboarding opens
 * the feed, and the test waits for the worker thread before running the push registration job. It
 * then checks that the server holds the device's push token and that one incoming push gives
 * exactly one notification. Robolectric's lazy application loading creates the application only
 * when it is first asked for.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBSignInAccountActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.service.CBPushRegistrationService;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * Onboarding's choice screen opens the sign-in screen; a wrong password shows the
 * replacement's error, a forgotten password sends the reset e-mail, the right password lands on
 * the feed. The app started signed out then starts the user's services: the push token is
 * registered and a push is shown.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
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
        // A device has an id (Robolectric's has none until set), under which the token is registered
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d3b44");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        // Signing in once and then logging out leaves the app signed out before the flow on screen
        // begins.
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
        // The dialog carrying the server's error text for a bad password must be dismissed before
        // the form can be used again.
        AccountScreens.press(AccountScreens.awaitDialog("The e-mail or password is incorrect."), R.id.button_positive);
        // After the failed attempt the app must hold no user session.
        assertNull(CBApiManager.getInstance().getUserSession());

        signIn.findViewById(R.id.text_forgot_password).performClick();
        // The forgotten-password dialog is matched with empty text, since only its input field and
        // positive button are used.
        final Dialog dialog = AccountScreens.awaitDialog("");
        ((EditText)dialog.findViewById(R.id.edit_input)).setText("ada@example.com");
        AccountScreens.press(dialog, R.id.button_positive);
        // The confirmation names the address the reset is sent to.
        AccountScreens.press(AccountScreens.awaitDialog("reset your password to ada@example.com"), R.id.button_positive);

        ((EditText)signIn.findViewById(R.id.edit_password)).setText("secret123");
        signIn.findViewById(R.id.button_sign_in).performClick();
        Screens.until("the screen to finish", signIn::isFinishing);
        // The sign-in screen's result code tells the screens that started it that the sign-in
        // succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertNotNull(CBApiManager.getInstance().getUserSession());

        // Results go back in reverse order of the starts: sign-in to choice, then choice to
        // onboarding.
        AccountScreens.returnResult(signIn, choice, signInIntent);
        AccountScreens.returnResult(choice, onboarding, choiceIntent);
        onboarding.findViewById(R.id.button_free).performClick();
        assertEquals(CBFeedActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());

        // Once the worker thread has started the services, the token reaches the server and a push shows
        final CountDownLatch started = new CountDownLatch(1);
        ((CBApplication)CBApplication.getInstance()).getWorkerHandler().post(started::countDown);
        // await returns false if sixty seconds pass without the countDown, which fails the test
        // instead of hanging.
        assertTrue(started.await(60, TimeUnit.SECONDS));
        // The registration is a scheduled job, so it is run here by hand; only then can the server
        // have the token.
        Jobs.runPending(CBPushRegistrationService.RegistrationJobService.class);
        // The server's stored push ids for this user must include the current messaging token.
        assertTrue(sServer.getState().pushIds("ada@example.com").containsValue(FirebaseMessaging.getInstance().getToken().getResult()));
        TestApp.push("obriro", "Welcome", null);
        // Exactly one notification must exist after one push; a second would show the push was
        // handled twice.
        assertEquals(1, shadowOf((NotificationManager)onboarding.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
