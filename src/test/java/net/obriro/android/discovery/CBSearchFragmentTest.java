/*
 * Searches for "yoga" from the feed's menu and checks that the results screen lists the yoga
 * location under the header "Search: 'yoga'", without a coffee shop on the same street. It then
 * resolves the Google search action through the package manager, starts the activity that takes it
 * with the query "books", and checks that the bookstore is listed and the yoga location is not.
 */
package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBLocationsActivity;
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
 * The search of the menu: a business's name typed in finds its location; so does the Google
 * app's search action.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBSearchFragmentTest {

    /**
     * Shared by the class; started in startServer and stopped in stopServer.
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
    public void searchByNameFindsTheLocation() throws Throwable {
        TestApp.storeSignedInUser("search@example.com", "secret123");
        TestApp.allowLocation();
        final Activity feed = Screens.launchToFeed().get();

        feed.findViewById(R.id.menu_option_search).performClick();
        // Lets the search panel open before the field is looked up on the next line.
        Screens.idleFor(1000);
        final EditText keyword = feed.findViewById(R.id.edit_search);
        keyword.setText("yoga");
        // Sends the keyboard's search action, which is what starts the results screen taken next.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        final Intent intent = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), intent.getComponent().getClassName());
        final Activity results = TestApp.start(intent);
        final View list = results.findViewById(R.id.list_locations);
        Screens.idleUntil("the search results", () -> Screens.textView(list, "Pearl Street Yoga - 1200 Pearl St") != null);
        assertEquals("Search: 'yoga'", ((TextView)results.findViewById(R.id.text_header)).getText().toString());
        // Absent although it shares Pearl St with the result, so a match on the street alone would
        // fail here.
        assertNull(Screens.textView(list, "Flatiron Coffee - 1300 Pearl St"));

        // The Google app's search action, as the system delivers it to the screen that takes it
        final Intent action = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "books");
        // Finds the activity registered for the action; if none is, taker is null and the next
        // line throws, failing the test.
        final ResolveInfo taker = feed.getPackageManager().resolveActivity(action, 0);
        // setClassName makes the intent explicit, pointing it at the resolved activity.
        final View googleList = TestApp.start(action.setClassName(taker.activityInfo.packageName, taker.activityInfo.name))
                .findViewById(R.id.list_locations);
        Screens.idleUntil("the Google search's results", () -> Screens.textView(googleList, "Chautauqua Books - 1100 13th St") != null);
        assertNull(Screens.textView(googleList, "Pearl Street Yoga - 1200 Pearl St"));
    }
}
