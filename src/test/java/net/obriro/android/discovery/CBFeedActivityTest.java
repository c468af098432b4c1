/*
 * Signs a user in with location allowed, opens the feed and checks which entries it lists: a
 * Boulder entry is present and a Denver one is absent. It then swipes one entry right and waits
 * for it to leave the list. Next it finishes the feed, launches a new one and checks that the
 * swiped entry is still gone. One API server, started before the class and stopped after it,
 * serves the test.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * The home feed of a signed-in user: the server's entries for the user's market, and an entry the
 * user swipes away stays away.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBFeedActivityTest {

    /**
     * Started once in startServer and stopped in stopServer, so stopServer relies on startServer
     * having run first.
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
    public void feedShowsTheMarketsEntriesAndKeepsAHiddenOneHidden() throws Throwable {
        TestApp.storeSignedInUser("feed@example.com", "secret123");
        TestApp.allowLocation();

        Activity feed = Screens.launchToFeed().get();
        // A one-element array, so the lambdas below can capture it as effectively final and still
        // see the relaunched feed's list once it replaces the first.
        final RecyclerView[] list = { feed.findViewById(R.id.view_feed) };
        // Entries arrive from the server after launch, so the test waits for a known entry before
        // reading texts; reading at once could see an empty list.
        Screens.idleUntil("the feed entries", () -> Screens.textView(list[0], "$10 off at Front Range Grocers ends soon") != null);
        List<String> texts = Screens.texts(list[0]);
        assertTrue(texts.contains("New offers at Pearl Street Yoga"));
        assertFalse("Denver's entry in a Boulder feed", texts.contains("Mile High Pizza joined in Denver"));

        // The text view sits two levels below the row that swipeRight takes, so getParent is
        // called twice to reach that row.
        View row = (View)Screens.textView(list[0], "New offers at Pearl Street Yoga").getParent().getParent();
        Screens.swipeRight(list[0], row);
        Screens.idleUntil("the swiped entry to go", () -> Screens.textView(list[0], "New offers at Pearl Street Yoga") == null);

        // Finishing and launching again makes the last check run on a fresh activity, not only on
        // the list that took the swipe.
        feed.finish();
        feed = Screens.launchToFeed().get();
        list[0] = feed.findViewById(R.id.view_feed);
        // Waits for a different entry: waiting only for the swiped one to be absent would also
        // pass on a list that has not loaded yet.
        Screens.idleUntil("the feed entries", () -> Screens.textView(list[0], "$10 off at Front Range Grocers ends soon") != null);
        assertFalse(Screens.texts(list[0]).contains("New offers at Pearl Street Yoga"));
    }
}
