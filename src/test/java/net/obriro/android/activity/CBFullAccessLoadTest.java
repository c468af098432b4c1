/*
 * Follows the full-access contents screens for a stored signed-in user. The purchase screen,
 * opened on its inside tab, lists the market's categories; a category lists its businesses and
 * coupons; and the last row leads to a list of markets, where choosing one opens that market's
 * load. The helpers at the end flatten category rows and fragment list items to strings, so each
 * screen is checked with one list comparison. The application is loaded lazily for this class.
 */
package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * What is inside full access, from the purchase screen's inside tab (as the more menu
 * opens it) down to a category's coupons, and over to another region's load.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CBFullAccessLoadTest {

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
    public void insideTabListsTheMarketsCategoriesAndCoupons() throws Throwable {
        TestApp.storeSignedInUser("ash@example.com", "secret123");
        TestApp.allowLocation();
        final Activity purchase = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBPurchaseActivity.class)
                .putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_inside));
        final ViewGroup categories = purchase.findViewById(R.id.container_categories);
        // Rows are added only after the load arrives, so an empty container means it is still
        // loading.
        Screens.until("the full-access load", () -> categories.getChildCount() > 0);

        // The title and details sit in the container's parent, not in the container itself.
        final View load = (View)categories.getParent();
        assertEquals(purchase.getString(R.string.KIncludedWithFullAccessPurchase), text(load, R.id.text_title));
        assertEquals("5 offers in Boulder\nplus 6 offers nationwide", text(load, R.id.text_details));
        // Each entry is a row's name and count joined by "=", as built by rows(); the last row is
        // the way on to the other regions.
        assertEquals(Arrays.asList("Food & Drink=1", "Shopping=2", "Health & Fitness=2", "Grocery=1", "See other regions=1"), rows(categories));

        // a category: its businesses with their full-access coupons, a coupon opening its preview
        categories.getChildAt(1).performClick();
        // The click only starts an intent; the test launches it itself to get the category screen.
        final Activity category = TestApp.start(TestApp.nextStartedActivity(1000));
        final ListView list = fragmentView(category, R.id.fragment_full_access_category_load);
        // Waits for more than one item, as the list expected below has two.
        Screens.until("the category's coupons", () -> list.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("Flatiron Coffee", "Buy one latte, get one free"), items(list));
        // Position 1 is the coupon row; the item view, position and id are passed by hand because
        // performItemClick does not build them.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(CBFullAccessCouponPreviewActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());

        // other regions: the markets, and the load of the one chosen
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        final Activity markets = TestApp.start(TestApp.nextStartedActivity(1000));
        final ListView marketList = fragmentView(markets, R.id.fragment_markets);
        // The adapter can still be null before the markets arrive, so it is checked before its
        // count is read.
        Screens.until("the markets", () -> marketList.getAdapter() != null && marketList.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("Boulder", "Denver"), items(marketList));
        marketList.performItemClick(marketList.getAdapter().getView(1, null, marketList), 1, 1);
        final Intent denverIntent = TestApp.nextStartedActivity(1000);
        // Denver is position 1, and its market id travels as the string "2".
        assertEquals("2", denverIntent.getStringExtra(CBFullAccessLoadActivity.EXTRA_MARKET_ID));
        final Activity denver = TestApp.start(denverIntent);
        // Denver's screen is read through its fragment's root view directly, not as a ListView as
        // fragmentView returns.
        final View denverLoad = ((FragmentActivity)denver).getSupportFragmentManager().findFragmentById(R.id.fragment_full_access_load).getView();
        Screens.until("Denver's load", () -> text(denverLoad, R.id.text_details).length() > 0);
        assertEquals("1 offers in Denver\nplus 6 offers nationwide", text(denverLoad, R.id.text_details));
        // chosen from the other regions, so no way on to them again
        assertEquals(Arrays.asList("Food & Drink=1"), rows(denverLoad.findViewById(R.id.container_categories)));
    }

    /**
     * Reads a TextView's text by id; it throws if the id is missing or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    /** The list that a layout's fragment tag holds (the tag gives the fragment's root view its id). */
    private static ListView fragmentView(Activity activity, int fragmentId) {
        return (ListView)((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    /**
     * Flattens each row to "name=count"; children without a name view are skipped, while a row
     * with a name but no count view would throw.
     */
    private static List<String> rows(ViewGroup container) {
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            final View row = container.getChildAt(i);
            final TextView name = row.findViewById(R.id.text_name);
            final TextView count = row.findViewById(R.id.text_count);
            if (name != null) {
                result.add(name.getText() + "=" + count.getText());
            }
        }
        return result;
    }

    /**
     * Flattens each adapter item to its non-empty texts joined by "|"; a row with "A" and "B"
     * gives "A|B", and a row with one text gives just that text.
     */
    private static List<String> items(ListView list) {
        final ListAdapter adapter = list.getAdapter();
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Views are built fresh from the adapter with no recycled view, so this does not
            // depend on what the list has drawn.
            final View view = adapter.getView(i, null, list);
            final List<String> texts = new ArrayList<>();
            collect(view, texts);
            result.add(String.join("|", texts));
        }
        return result;
    }

    /**
     * Depth-first walk that collects non-empty TextView texts in child order; an empty TextView
     * adds nothing and, not being a ViewGroup, is not descended into.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            texts.add(((TextView)view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                collect(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }
}
