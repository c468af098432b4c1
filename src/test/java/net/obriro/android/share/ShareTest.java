/*
 * Gives one user full access directly in the server state, opens the share screen by its link, and
 * checks the status it shows before and after sharing through an installed messaging app. The
 * share intent is checked for its target package and for a trial link under the server's base URL
 * in its text. postsCount then polls the share status until the post is counted.
 */
package net.obriro.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBShareActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetShareStatusParams;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * Giving a full-access trial: the share screen shows the status the server replacement keeps, and
 * sharing through an app posts that channel, which the status then counts.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ShareTest {

    private static final String EMAIL = "fay@example.com";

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
    public void shareScreenPostsItsChannel() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        // Full access, which only test code grants: the More screen then offers to give a trial
        sServer.getState().user(EMAIL).put("account_type", "fullaccess-paid");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        final String messages = Screens.installMessagingApp();

        final Activity share = TestApp.start(Links.follow(Links.view("obriro://share"), CBShareActivity.class));
        final TextView given = share.findViewById(R.id.text_trials_given_value);
        final TextView header = share.findViewById(R.id.text_header);
        // The header text marks the status as loaded, and the given count is read only after it.
        Screens.until("the share status", () -> "Share a free trial with friends".contentEquals(header.getText()));
        // No trials have been given yet, so the count starts at zero.
        assertEquals("0", given.getText().toString());

        share.findViewById(R.id.button_share).performClick();
        Screens.tapRow(Screens.shownDialog().findViewById(R.id.list_apps), "Messages");
        final Intent shared = shadowOf(share).getNextStartedActivity();
        assertEquals(messages, shared.getComponent().getPackageName());
        // The shared text must hold a link under this server's base URL with the /s/trial/ path.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(sServer.getBaseUrl() + "/s/trial/"));
        // The share starts at once, but the post is counted by the server separately, so the test
        // polls until exactly one post appears.
        Screens.until("the channel posted", () -> postsCount() == 1);
    }

    /**
     * Declares no exceptions, so a failing status request is wrapped in an AssertionError, which
     * fails the test from within the wait.
     */
    private static int postsCount() {
        try {
            return CBApiManager.getInstance().getShareStatus(new CBGetShareStatusParams()).getObject().getPostsCount();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }
}
