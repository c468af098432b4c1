package net.obriro.android.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBCollectionsListActivity;
import net.obriro.android.activity.CBManageCollectionActivity;
import net.obriro.android.adapter.proxy.PaginatedRecyclerAdapterProxy;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * A user collection from the collections tab: created with a name (an empty one is refused), given
 * a location, renamed, emptied and deleted, each step seen on the server replacement. The list's
 * paging row goes when the last page comes in.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CollectionsTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * Reads the collections straight from the API instead of from a screen; the assertions expect
     * null, not an empty list, while the user has no collections.
     */
    private static List<UserCollection> serverCollections() throws Throwable {
        return CBApiManager.getInstance().getUserCollections(new GetCollectionsParams()).getObject();
    }

    @Test
    public void userCollectionLifecycle() throws Throwable {
        TestApp.storeSignedInUser("cora@example.com", "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity list = TestApp.start(Links.follow(Links.view("obriro://collections"), CBCollectionsListActivity.class));
        final RecyclerView rows = list.findViewById(R.id.view_recycler);
        // Waits for more than three rows, which include the curated collections that later steps
        // open by name.
        Screens.until("the curated collections", () -> rows.getAdapter().getItemCount() > 3);

        list.findViewById(R.id.button_create).performClick();
        final ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CBManageCollectionActivity.class.getName(), create.intent.getComponent().getClassName());
        final Activity manage = TestApp.start(create.intent);
        final EditText name = manage.findViewById(R.id.edit_name);
        final Button save = manage.findViewById(R.id.button_save);

        // No name, no save; a blank one is refused by the server and the screen says so
        assertFalse(save.isEnabled());
        // Spaces alone still enable the save button, so the refusal has to come from the server;
        // the screen reports it with a toast.
        name.setText("   ");
        save.performClick();
        Screens.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The parameter name is required.", ShadowToast.getTextOfLatestToast());
        // Null proves that the refused save created nothing on the server.
        assertNull(serverCollections());

        name.setText("Weekend treats");
        save.performClick();
        // The screen finishing is the sign that the server accepted the save.
        Screens.until("the new collection", manage::isFinishing);
        final List<UserCollection> created = serverCollections();
        assertEquals(1, created.size());
        assertEquals("Weekend treats", created.get(0).getName());

        // Back on the list, the new collection opens; its edit button renames it
        shadowOf(list).receiveResult(create.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        // Once it receives the result, the list starts the new collection's details screen, which
        // the test picks up from the list's shadow.
        final Activity details = TestApp.start(shadowOf(list).getNextStartedActivity());
        details.findViewById(R.id.button_edit).performClick();
        final ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
        final Activity rename = TestApp.start(edit.intent);
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Weekday treats");
        rename.findViewById(R.id.button_save).performClick();
        Screens.until("the renamed collection", rename::isFinishing);
        assertEquals("Weekday treats", serverCollections().get(0).getName());
        shadowOf(details).receiveResult(edit.intent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());

        // A curated collection shows its locations; one of them goes into the user collection
        Screens.row(rows, "Coffee and Calm").performClick();
        // The curated collection opens for a result, and its screen lists that collection's
        // locations.
        final Activity curated = TestApp.start(shadowOf(list).getNextStartedActivityForResult().intent);
        final RecyclerView locations = curated.findViewById(R.id.view_recycler);
        // The first two rows are only looked up, which checks that they are listed; only the third
        // row's collections button is used.
        Screens.row(locations, "Pearl Street Yoga - 1200 Pearl St");
        Screens.row(locations, "Flatiron Coffee - 4500 Broadway");
        Screens.row(locations, "Flatiron Coffee - 1300 Pearl St").findViewById(R.id.button_collections).performClick();
        // Built with its own controller instead of TestApp.start, so that the screen can be
        // recreated below, as turning the device would.
        final ActivityController<CBAddToUserCollectionActivity> add = Robolectric.buildActivity(CBAddToUserCollectionActivity.class,
                shadowOf(curated).getNextStartedActivityForResult().intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment chooser = (DialogFragment) add.get().getSupportFragmentManager()
                .findFragmentByTag("CBSingleUserCollectionSelectionDialogFragment");
        final Spinner spinner = chooser.getDialog().findViewById(R.id.spinner_collections);
        Screens.until("the user collections", () -> ((ListAdapter) spinner.getAdapter()).isEnabled(1)); // row 1 is the loading row until the page arrives
        spinner.setSelection(1);
        // With the last fix too old, the screen waits for a new one under its progress dialog, and is
        // turned meanwhile: once the location is added, no progress dialog is left on it
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        chooser.getDialog().findViewById(R.id.button_positive).performClick();
        // Idling runs the posted work, so the wait for a new fix is underway before the screen is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        add.recreate();
        Screens.until("the location added", () -> add.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up on the recreated instance, since after recreate the controller's get returns
        // the new activity.
        assertNull(add.get().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));
        // The location went into the first user collection, the one created above.
        assertEquals(1, serverCollections().get(0).getLocations().length);

        // The user collection lists the location, which then leaves it again
        Screens.row(rows, "Weekend treats").performClick();
        // Rows is still the list screen's recycler, so the user collection is opened from that
        // same list.
        final Activity own = TestApp.start(shadowOf(list).getNextStartedActivityForResult().intent);
        Screens.row(own.findViewById(R.id.view_recycler), "Flatiron Coffee - 1300 Pearl St").findViewById(R.id.button_collections).performClick();
        // The negative button of this dialog is the path that leads on to the removal screen.
        Screens.shownDialog().findViewById(R.id.button_negative).performClick();
        final Activity remove = TestApp.start(shadowOf(own).getNextStartedActivityForResult().intent);
        // Cast to FragmentActivity to reach its support fragment manager, since TestApp.start
        // returns a plain Activity.
        final DialogFragment picker = (DialogFragment) ((FragmentActivity) remove).getSupportFragmentManager()
                .findFragmentByTag("CBMultiUserCollectionSelectionDialogFragment");
        // The picker shows the collection under the name given by the rename.
        Screens.row(picker.getDialog().findViewById(R.id.list), "Weekday treats").performClick();
        picker.getDialog().findViewById(R.id.button_positive).performClick();
        Screens.until("the location removed", remove::isFinishing);
        // With its only location gone, the server returns no location array at all, null rather
        // than an empty one.
        assertNull(serverCollections().get(0).getLocations());

        // Deleted from its edit screen, after a confirmation
        own.findViewById(R.id.button_edit).performClick();
        // The edit button starts the screen that holds the delete button.
        final Activity delete = TestApp.start(shadowOf(own).getNextStartedActivityForResult().intent);
        delete.findViewById(R.id.button_delete).performClick();
        // The positive button confirms the deletion that the delete button asked about.
        Screens.shownDialog().findViewById(R.id.button_positive).performClick();
        Screens.until("the deletion", delete::isFinishing);
        // Null again, as before the first save: the user has no collections left.
        assertNull(serverCollections());
    }

    @Test
    public void lastPageInsertedRemovesTheLoadingRow() {
        // The wrapped adapter's data: two items now, and two more once the last page comes in.
        final List<String> pages = new ArrayList<>(Arrays.asList("a", "b"));
        // A one-element array, so that the anonymous proxy can read a flag the test changes later.
        final boolean[] more = { true };
        final RecyclerView.Adapter<RecyclerView.ViewHolder> collections = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return pages.size(); }
        };
        // The proxy wraps the collections adapter and adds a loading row at the end while
        // hasNextPage is true, so it starts at 2 + 1 = 3 items, the loading row at index 2.
        final PaginatedRecyclerAdapterProxy<RecyclerView.ViewHolder> paged = new PaginatedRecyclerAdapterProxy<RecyclerView.ViewHolder>(collections) {
            @Override protected boolean hasNextPage() { return more[0]; }
            @Override protected void loadNextPage() { }
            @Override protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent) { return null; }
        };
        // What a RecyclerView counts from the notifications it is given
        final int[] seen = { paged.getItemCount() };
        // Adds and subtracts the ranges it is told about, as a RecyclerView would, starting from
        // 3.
        paged.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int positionStart, int itemCount) { seen[0] += itemCount; }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { seen[0] -= itemCount; }
        });

        // Binding the loading row asks for the next page, which is the last
        paged.onBindViewHolder(null, 2);
        // The last page brings two items after the first two, and hasNextPage turns false before
        // the insert is announced. Passing that insert on, the proxy must also drop its loading
        // row.
        pages.addAll(Arrays.asList("c", "d"));
        more[0] = false;
        // Inserting 2 items at position 2 brings the observer to 5; the loading row's removal must
        // then take off 1, leaving 4.
        collections.notifyItemRangeInserted(2, 2);
        assertEquals(4, paged.getItemCount());
        // Equal counts show that the notifications agree with getItemCount; without the removal
        // the observer would hold 5 against 4.
        assertEquals(paged.getItemCount(), seen[0]);
    }
}
