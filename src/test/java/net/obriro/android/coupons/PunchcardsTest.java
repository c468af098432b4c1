/*
 * Runs the punchcards screen against a local API server that is started once for the class and
 * stopped after it. The test first publishes punches on two cards through the API manager so that
 * the filled and active tabs show different cards. It then opens the screen from the more menu and
 * checks the checked tab and the visible list in four lifecycle cases: a tab set before the
 * fragment is added, a tab set after create but before the view, a recreation, and a save and
 * restore while the default-tab loader is finishing. The lists and shownList helpers narrow the
 * activity's fragments down to the punchcard lists.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBPunchcardsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBGetDefaultPunchcardsTab;
import net.obriro.android.fragment.CBActivePunchcardsListFragment;
import net.obriro.android.fragment.CBAllPunchcardsListFragment;
import net.obriro.android.fragment.CBBasePunchcardsListFragment;
import net.obriro.android.fragment.CBPunchcardsFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.model.PunchcardsTab;
import net.obriro.sdk.requests.params.GetPunchcardsParams;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/**
 * My punchcards, from the more menu, open on the tab the server names (filled, as one
 * card is full) and the active tab lists the cards being filled. A tab handed to the screen
 * before its view exists is shown instead; recreating the screen leaves three lists with one
 * shown; the server's tab arriving as the screen is left is asked for again on return.
 */
@RunWith(AppTestRunner.class)
public class PunchcardsTest {

    /**
     * Shared by the whole class: startServer sets it before any test runs and stopServer stops it
     * after the last one, so the app's API calls in between reach it.
     */
    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be running before any test signs in, publishes punches or loads cards.
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void myPunchcardsShowTheFilledAndTheActiveCards() throws Throwable {
        // Location access and app startup come before sign-in, and the punches are published only
        // after sign-in, through the same API manager the app uses.
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("ivy@example.org", "s3cret pass");
        // Three punches on card 502 and one on card 500 give the two tabs different contents: the
        // first card's business is expected under filled and the second's under active, as the
        // assertions below check.
        punch("502", "MB-PUNCH", 3);
        punch("500", "FC-PUNCH", 1);

        final CBMoreActivity more = CouponsTestSupport.openLink("more", CBMoreActivity.class);
        more.findViewById(R.id.more_option_my_punchcards).performClick();
        // The click only queues an intent. getNextStartedActivity takes that intent and
        // TestApp.start launches it, so the cast holds only if the menu option starts the
        // punchcards activity.
        final CBPunchcardsActivity punchcards = (CBPunchcardsActivity)TestApp.start(shadowOf(more).getNextStartedActivity());

        // The list loads from the server asynchronously, so waitFor polls for it. The filled tab
        // being checked here comes from the server's default tab, not from a click.
        CouponsTestSupport.waitFor("the filled cards", () -> CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Mesa Bikes"));
        assertTrue(((CompoundButton)punchcards.findViewById(R.id.button_tab_filled)).isChecked());
        assertFalse(CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Flatiron Coffee"));

        // Clicking the active tab has to swap the shown list, so the filled card's business must
        // disappear once the active card's business appears.
        punchcards.findViewById(R.id.button_tab_active).performClick();
        CouponsTestSupport.waitFor("the active cards", () -> CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Flatiron Coffee"));
        assertFalse(CouponsTestSupport.shownTexts(punchcards.getWindow().getDecorView()).contains("Mesa Bikes"));

        // Handed in before the screen is added
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A bare FragmentActivity hosts the fragment so that the tab can be set before the
        // fragment is attached to any activity.
        final CBPunchcardsFragment beforeAdd = new CBPunchcardsFragment();
        beforeAdd.setPunchcardsTab(PunchcardsTab.ACTIVE);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, beforeAdd).commitNow();
        // commitNow adds the fragment, and idling the main looper lets its view and child list
        // finish before the checked button and the visible list are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton)host.findViewById(R.id.button_tab_active)).isChecked());
        assertTrue(shownList(host) instanceof CBActivePunchcardsListFragment);

        // Handed in once the screen is created, before its view is
        final ActivityController<FragmentActivity> created = Robolectric.buildActivity(FragmentActivity.class).create();
        final CBPunchcardsFragment beforeView = new CBPunchcardsFragment();
        created.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, beforeView).commitNow();
        beforeView.setPunchcardsTab(PunchcardsTab.ALL);
        // postCreate, resume and visible complete the lifecycle that was paused at create, which
        // is when the stored ALL tab has to show.
        created.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton)created.get().findViewById(R.id.button_tab_all)).isChecked());
        assertTrue(shownList(created.get()) instanceof CBAllPunchcardsListFragment);

        // Recreated, as on a configuration change
        final ActivityController<CBPunchcardsActivity> screen = Robolectric.buildActivity(CBPunchcardsActivity.class).setup();
        // The wait makes sure the server's default tab has already been applied before recreate,
        // so the state checked afterwards is the restored one and not a fresh load.
        CouponsTestSupport.waitFor("the server's tab", () -> ((CompoundButton)screen.get().findViewById(R.id.button_tab_filled)).isChecked());
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton)screen.get().findViewById(R.id.button_tab_filled)).isChecked());
        // After recreation there must be exactly three lists in the activity's fragment manager.
        // shownList is called only for its assertion that exactly one of them is visible.
        assertEquals(3, lists(screen.get()).size());
        shownList(screen.get());

        // Left (its state saved) between the server's answer and the tab it names being checked
        final ActivityController<CBPunchcardsActivity> left = Robolectric.buildActivity(CBPunchcardsActivity.class).create().start().postCreate(null).resume();
        final Fragment leftScreen = left.get().getSupportFragmentManager().findFragmentById(R.id.fragment_punchcards);
        // The main looper is stepped one task at a time until no loader is registered under
        // CBGetDefaultPunchcardsTab.LOADER_ID; sleeping 20 ms while idle gives the background
        // request time. Stepping singly instead of idling keeps later queued tasks from running,
        // so the screen is left right after the loader goes.
        while (leftScreen.getLoaderManager().getLoader(CBGetDefaultPunchcardsTab.LOADER_ID) != null) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Pause, stop and state saving happen before the queued tasks are idled through, so that
        // work runs while the screen is stopped. Restart and resume must then still end on the
        // filled tab, which the wait below checks.
        left.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        left.restart().resume();
        CouponsTestSupport.waitFor("the server's tab on return", () -> ((CompoundButton)left.get().findViewById(R.id.button_tab_filled)).isChecked());
    }

    /** The punchcard lists in the screen. */
    private static List<Fragment> lists(FragmentActivity screen) {
        final List<Fragment> lists = new ArrayList<>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CBBasePunchcardsListFragment) {
                lists.add(fragment);
            }
        }
        return lists;
    }

    /** The one punchcard list of the screen that is shown. */
    private static Fragment shownList(FragmentActivity screen) {
        // With zero or with two visible lists, the assertEquals fails before get(0) is reached.
        final List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : lists(screen)) {
            if (fragment.isVisible()) {
                shown.add(fragment);
            }
        }
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** The punches on the user's card of the punchcard, as the server counts them. */
    static int punches(String punchcardId) throws Throwable {
        // Fetches every card of the signed-in user around the test coordinates and returns the
        // punch count of the first card whose id matches. It returns 0 when no card matches, which
        // cannot be told apart from a card with no punches.
        for (Punchcard card : CBApiManager.getInstance().getPunchcards(new GetPunchcardsParams().setFilter(GetPunchcardsParams.Filter.ALL)
                .setLatitude(TestApp.LATITUDE).setLongitude(TestApp.LONGITUDE)).getObject()) {
            if (punchcardId.equals(card.getPunchcardId())) {
                return card.getPunches();
            }
        }
        return 0;
    }

    /** Punches counted on the user's card beforehand, as the business's code would add them. */
    static void punch(String punchcardId, String code, int count) throws Throwable {
        // Wraps a single punch of count for the card and code in a single scan and publishes it
        // straight through the API manager, bypassing the UI, so the punches exist on the server
        // before any screen loads.
        final PunchcardPunch punch = new PunchcardPunch();
        punch.setPunchcardId(punchcardId);
        punch.setCode(code);
        punch.setCount(count);
        final PunchcardScan scan = new PunchcardScan();
        scan.setPunchcardPunches(new PunchcardPunch[] { punch });
        final PublishPunchcardScansParams params = new PublishPunchcardScansParams();
        params.setPunchcardScans(new PunchcardScan[] { scan });
        CBApiManager.getInstance().publishPunchcardScans(params, null);
    }
}
