package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.Duration;

import net.obriro.android.R;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.SortOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The menu at the foot of the top screens: each option opens its screen, the current screen's
 * option opens nothing, and search opens over the screen and leads to the locations list.
 */
@RunWith(AppTestRunner.class)
public class CBBaseMenuActivityTest {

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
    public void menuMovesBetweenTheTopScreens() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("menu@example.com", "secret123");
        final CBBaseMenuActivity discover = (CBBaseMenuActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBDiscoverActivity.class));
        while (TestApp.nextStartedActivity(200) != null) {
            // the session's prompts, if any
        }

        assertEquals(CBFeedActivity.class.getName(), tap(discover, R.id.menu_option_home).getComponent().getClassName());
        final Intent collections = tap(discover, R.id.menu_option_collections);
        assertEquals(CBCollectionsListActivity.class.getName(), collections.getComponent().getClassName());
        assertEquals(CBBaseMenuActivity.MenuOption.COLLECTIONS, collections.getSerializableExtra("SELECTED_MENU_OPTION"));
        final Intent more = tap(discover, R.id.menu_option_more);
        assertEquals(CBMoreActivity.class.getName(), more.getComponent().getClassName());
        assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The screen's own option opens nothing
        assertNull(tap(discover, R.id.menu_option_discover));

        // Search opens over the screen; a keyword leads to the locations matching it
        assertNull(tap(discover, R.id.menu_option_search));
        assertTrue(discover.isShowingSearch());
        final EditText keyword = discover.findViewById(R.id.edit_search);
        keyword.setText("pizza");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent locations = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationsActivity.class.getName(), locations.getComponent().getClassName());
        final CBGetLocationsParams params = locations.getParcelableExtra("EXTRA_GET_LOCATIONS_PARAMS");
        assertEquals("pizza", params.getQuery());
        assertEquals(SortOption.RELEVANCE, params.getSortOption());
    }

    /** Taps a menu option as a person would and returns the screen it opens (null for none). */
    private static Intent tap(Activity activity, int optionId) {
        activity.findViewById(optionId).performClick();
        return TestApp.nextStartedActivity(300);
    }
}
