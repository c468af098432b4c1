/*
 * Opens two app-scheme links in one signed-in session and checks what each screen renders. For the
 * fundraising link it checks the HTML loaded into the screen's WebView, and for the
 * promotions-history link it checks the empty-state row of its list.
 */
package net.obriro.android.promotions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import net.obriro.android.R;
import net.obriro.android.activity.CBFundraisingAdvertisingActivity;
import net.obriro.android.activity.CBPromotionsHistoryActivity;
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
 * Fundraising information shows the static content the server replacement serves; the promotions
 * history screen opens.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FundraisingTest {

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
    public void fundraisingAndPromotionsHistoryShowTheirContent() throws Throwable {
        TestApp.storeSignedInUser("ivy@example.com", "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity fundraising = TestApp.start(Links.follow(Links.view("obriro://fundraise-advertise"),
                CBFundraisingAdvertisingActivity.class));
        final WebView page = fundraising.findViewById(R.id.web_view);
        // The page reaches the WebView through loadData, so the test polls the shadow until a load
        // has been recorded.
        Screens.until("the fundraising page", () -> shadowOf(page).getLastLoadData() != null);
        // The recorded data is Base64-decoded before the search, because the page was loaded as
        // encoded HTML; searching the raw data would not find the sentence.
        final String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Schools and clubs earn a share of every full-access pass"));

        final Activity history = TestApp.start(Links.follow(Links.view("obriro://promotions-history"),
                CBPromotionsHistoryActivity.class));
        // Looks for the empty-history row inside the fragment's view, which holds only if the
        // history request returns no entries for this user.
        Screens.row(history.findViewById(R.id.fragment_promotions_history), "No promotions history yet.");
    }
}
