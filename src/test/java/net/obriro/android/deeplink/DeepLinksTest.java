package net.obriro.android.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import net.obriro.android.activity.CBAppLinksActivity;
import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBSavingsActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * Links that open the app while a user is signed in: one in the app's scheme, web links on the
 * app's domain, and a link the app does not know.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeepLinksTest {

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
    public void linksOpenTheScreenTheyName() throws Throwable {
        TestApp.storeSignedInUser("lee@example.com", "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Intent appLink = Links.view("obriro://my-savings");
        assertEquals(CBApplicationSchemaActivity.class.getName(), appLink.getComponent().getClassName());
        assertNotNull(Links.follow(appLink, CBSavingsActivity.class));

        final Intent webLink = Links.view("https://www.obriro.com/app?uri=my-savings");
        assertEquals(CBAppLinksActivity.class.getName(), webLink.getComponent().getClassName());
        assertNotNull(Links.follow(webLink, CBSavingsActivity.class));

        // A page of the site that names no screen opens in the in-app browser
        final Intent page = Links.follow(Links.view("https://obriro.com/about"), CBWebBrowserActivity.class);
        assertEquals("https://obriro.com/about", page.getStringExtra("URI"));

        // A link to no known screen lands on the feed
        assertNotNull(Links.follow(Links.view("obriro://no-such-screen/7"), CBFeedActivity.class));
    }
}
