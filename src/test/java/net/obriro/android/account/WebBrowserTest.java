/*
 * Hands two app-scheme deep links to the deep-link manager from a signed-in more screen and
 * follows each to the screen it starts. The branded-content link must make the browser load a URL
 * built from the local server's base URL. The ad-article link must load inline HTML instead, which
 * the test reads back from the web view's last loaded data after Base64 decoding.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.activity.CBWebViewActivity;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.testing.Screens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A branded-content link opens the in-app browser on the page the replacement names; an
 * ad-article link shows the article's content in the web view screen.
 */
@RunWith(AppTestRunner.class)
public class WebBrowserTest {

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
    public void brandedContentAndAdArticleLinksShowTheirPages() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("bo@example.com", "secret123");
        final Activity more = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        final String scheme = more.getString(R.string.KApplicationScheme);

        CBDeepLinkManager.getInstance().handle(more, Uri.parse(scheme + "://branded-content/1"));
        final Intent browserIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBWebBrowserActivity.class.getName(), browserIntent.getComponent().getClassName());
        final WebView browser = TestApp.start(browserIntent).findViewById(R.id.web_view);
        // The page URL is loaded some time after the screen starts, so the test waits until any
        // URL is recorded before comparing it.
        Screens.until("the branded page", () -> shadowOf(browser).getLastLoadedUrl() != null);
        assertEquals(sServer.getBaseUrl() + "/pages/branded-1", shadowOf(browser).getLastLoadedUrl());

        CBDeepLinkManager.getInstance().handle(more, Uri.parse(scheme + "://webview/ad-article/1"));
        final Intent articleIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBWebViewActivity.class.getName(), articleIntent.getComponent().getClassName());
        final WebView article = TestApp.start(articleIntent).findViewById(R.id.web_view);
        Screens.until("the article", () -> shadowOf(article).getLastLoadData() != null);
        // The recorded data is Base64 text as handed to the web view, so it is decoded before it
        // is compared with the expected HTML.
        assertEquals("<h1>Small batches</h1><p>Flatiron Coffee roasts twice a week so every bag is fresh.</p>",
                new String(Base64.decode(shadowOf(article).getLastLoadData().data, Base64.DEFAULT)));
    }
}
