/*
 * Signs a user in, opens the more menu and taps its about option, then checks that CBAboutActivity
 * shows the server replacement's about HTML in its WebView. The WebView is read through
 * Robolectric's shadow, which records the last data loaded into it.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import net.obriro.android.R;
import net.obriro.android.activity.CBAboutActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.Screens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.ApiServer;

/**
 * The more menu's about screen shows the replacement's static content (privacy and
 * criteria load theirs the same way).
 */
@RunWith(AppTestRunner.class)
public class AboutTest {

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
    public void aboutShowsTheServersStaticContent() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("ida@example.com", "secret123");
        // The more screen is started directly with an explicit intent, not reached from the
        // launcher.
        final Activity more = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));

        more.findViewById(R.id.more_option_about).performClick();
        final Intent aboutIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBAboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        final WebView webView = TestApp.start(aboutIntent).findViewById(R.id.web_view);
        // The content comes from the server, so the test waits until the WebView has been given
        // any data before reading it.
        Screens.until("the content", () -> shadowOf(webView).getLastLoadData() != null);
        final ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
        // The page is loaded as base64 data, so the body is decoded before it is compared with the
        // exact HTML the replacement serves.
        assertEquals("base64", data.encoding);
        assertEquals("<h1>About us</h1><p>Local offers from the businesses around you, in one app.</p>",
                new String(Base64.decode(data.data, Base64.DEFAULT)));
    }
}
