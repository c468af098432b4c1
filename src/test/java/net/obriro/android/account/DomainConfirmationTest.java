/*
 * Opens the app through its own URL scheme with a domain-confirmation link for a signed-in user
 * whose server record asks for the confirmation screen. The scheme activity hands off to the root
 * screen, the root screen to the feed, and the feed must show the success dialog. Afterwards the
 * server's flag for that screen must read 0.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The domain-confirmation link from the e-mail opens the app, which asks the replacement to
 * confirm the work domain once the feed is up and says so in a dialog.
 */
@RunWith(AppTestRunner.class)
public class DomainConfirmationTest {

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
    public void theLinkConfirmsTheDomainOnTheServer() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("max@example.com", "secret123");
        // Sets the server-side flag to 1, so the test can later see the app clear it back to 0.
        sServer.getState().user("max@example.com").put("check_your_domain_confirmation_email_show_screen", 1);
        final String scheme = RuntimeEnvironment.getApplication().getString(R.string.KApplicationScheme);
        // The link is the app's scheme string followed by "://domain-confirmation"; setClass
        // routes the view intent straight to the scheme activity instead of resolving it.
        TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://domain-confirmation"))
                .setClass(RuntimeEnvironment.getApplication(), CBApplicationSchemaActivity.class));

        // The scheme activity does not open the feed itself; it starts the root screen, which must
        // then be started for the chain to go on.
        final Intent root = TestApp.nextStartedActivity(1000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        TestApp.start(root);
        final Intent feedIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBFeedActivity.class.getName(), feedIntent.getComponent().getClassName());
        final FragmentActivity feed = (FragmentActivity)TestApp.start(feedIntent);
        AccountScreens.awaitDialog(feed.getString(R.string.KDomainConfirmationSuccessfull));
        // The flag reads 0 only after the app has told the server the domain is confirmed.
        assertEquals(0, sServer.getState().user("max@example.com").getInt("check_your_domain_confirmation_email_show_screen"));
    }
}
