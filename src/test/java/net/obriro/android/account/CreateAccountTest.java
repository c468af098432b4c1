/*
 * Walks a new user from onboarding through the choice and create-account screens, checks that a
 * three-character password is refused on the form, then creates the account with a six-character
 * one and checks that the server stored the nickname. The created account's result is handed back
 * up the chain of screens by hand, onboarding then opens the feed, and the feed in turn opens the
 * celebration screen that greets the user by nickname. The test server is started once for the
 * class and shared by its test.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import net.obriro.android.R;
import net.obriro.android.activity.CBCelebrationActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A too-short password is refused on the screen; a good one creates the account on the
 * replacement, and its celebration opens once the feed is there.
 */
@RunWith(AppTestRunner.class)
public class CreateAccountTest {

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
    public void aShortPasswordIsRefusedAndANewAccountCelebratesOnTheFeed() throws Throwable {
        TestApp.allowLocation();
        final Activity onboarding = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBOnboardingActivity.class));
        final Intent choiceIntent = TestApp.nextStartedActivity(1000);
        final Activity choice = TestApp.start(choiceIntent);
        choice.findViewById(R.id.button_create_account).performClick();
        final Intent createIntent = TestApp.nextStartedActivity(1000);
        final FragmentActivity create = (FragmentActivity)TestApp.start(createIntent);

        ((EditText)create.findViewById(R.id.edit_nickname)).setText("Grace");
        ((EditText)create.findViewById(R.id.edit_email)).setText("grace@example.com");
        ((EditText)create.findViewById(R.id.edit_password)).setText("abc");
        create.findViewById(R.id.button_create_account).performClick();
        // Runs the main looper's queued work so the form's validation has set the password field's
        // error before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The layout's error is a CharSequence; String.valueOf turns a missing error into the text
        // "null", so the comparison fails instead of throwing.
        assertEquals(create.getString(R.string.KErrPasswordTooShort),
                String.valueOf(((TextInputLayout)create.findViewById(R.id.layout_password)).getError()));
        // The short password is rejected on the form itself, so no dialog may be open at this
        // point.
        assertNull(Screens.shownDialog());

        ((EditText)create.findViewById(R.id.edit_password)).setText("abcdef");
        create.findViewById(R.id.button_create_account).performClick();
        // The dialog that mentions the entered address is confirmed with its positive button
        // before the screen can finish.
        AccountScreens.press(AccountScreens.awaitDialog("grace@example.com"), R.id.button_positive);
        Screens.until("the screen to finish", create::isFinishing);
        // The server's stored user for this address must carry the nickname typed on the form,
        // "Grace".
        assertEquals("Grace", sServer.getState().user("grace@example.com").getString("nickname"));

        // Results are passed back in the reverse order of the starts: first create to choice, then
        // choice to onboarding, each with the intent that started the returning screen.
        AccountScreens.returnResult(create, choice, createIntent);
        AccountScreens.returnResult(choice, onboarding, choiceIntent);
        onboarding.findViewById(R.id.button_free).performClick();
        final Intent feedIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBFeedActivity.class.getName(), feedIntent.getComponent().getClassName());
        // The feed is only created, not started or resumed; that is already enough for it to start
        // the celebration screen checked next.
        Robolectric.buildActivity(CBFeedActivity.class, feedIntent).create();

        final Intent celebrationIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBCelebrationActivity.class.getName(), celebrationIntent.getComponent().getClassName());
        final Activity celebration = TestApp.start(celebrationIntent);
        // Three seconds of main-looper time let the celebration's delayed work fill in its title
        // and coupon count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final View content = celebration.findViewById(R.id.activity_celebration);
        assertEquals("Welcome, Grace", ((TextView)content.findViewById(R.id.text_title)).getText().toString());
        // Any coupon count other than "0" passes; the exact number is not fixed by this test.
        assertFalse("0".equals(((TextView)content.findViewById(R.id.text_coupons_added_value)).getText().toString()));
        content.findViewById(R.id.button_done).performClick();
        assertTrue(celebration.isFinishing());
    }
}
