/*
 * Checks that the more menu's tips-and-help option opens the help screen with the intro text the
 * local server supplies. It also checks that each of the help screen's three buttons starts the
 * matching support-library screen. Only the started intents are compared; the support screens
 * themselves are never launched.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBTipsAndHelpActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Tips and help shows the replacement's intro and opens the help center, the contact form
 * and the support requests (the Zendesk stand-in's screens).
 */
@RunWith(AppTestRunner.class)
public class TipsAndHelpTest {

    /**
     * Started once for the class and stopped after it; the test itself reads nothing from it.
     */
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
    public void helpButtonsOpenTheSupportScreens() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("joy@example.com", "secret123");
        final Activity more = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        more.findViewById(R.id.more_option_tips_and_help).performClick();
        final Intent helpIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBTipsAndHelpActivity.class.getName(), helpIntent.getComponent().getClassName());
        final Activity help = TestApp.start(helpIntent);
        // Compared as an exact string, so any change to the intro the server returns breaks this
        // assertion.
        assertEquals("Answers to common questions.", ((TextView)help.findViewById(R.id.text_intro)).getText().toString());

        help.findViewById(R.id.button_help_center).performClick();
        // Each button is checked only by the class name of the intent it starts, so all three can
        // be pressed one after another on the same help screen without returning to it.
        assertEquals(HelpCenterActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
        help.findViewById(R.id.button_contact_us).performClick();
        assertEquals(RequestActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
        help.findViewById(R.id.button_support_requests).performClick();
        assertEquals(RequestListActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
