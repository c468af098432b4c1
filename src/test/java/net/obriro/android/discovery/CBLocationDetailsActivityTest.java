package net.obriro.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calrebex.android.text.TextWatcherAdapter;

import net.obriro.android.R;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBExpandableTextView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * A nearby location's details: its coupons, its punchcards and its story.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h4000dp")
public class CBLocationDetailsActivityTest {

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
    public void detailsShowTheLocationsCouponsAndPunchcards() throws Throwable {
        TestApp.storeSignedInUser("details@example.com", "secret123");
        TestApp.allowLocation();
        final View feedList = Screens.launchToFeed().get().findViewById(R.id.view_feed);
        Screens.idleUntil("the nearest location", () -> Screens.textView(feedList, "See all nearby") != null);
        Screens.textView(feedList, "See all nearby").performClick();
        final ListView list = TestApp.start(TestApp.nextStartedActivity(1000)).findViewById(R.id.list_locations);
        net.obriro.android.testing.Screens.tapRow(list, "Flatiron Coffee - 1300 Pearl St");
        final Intent intent = TestApp.nextStartedActivity(1000);
        assertEquals(CBLocationDetailsActivity.class.getName(), intent.getComponent().getClassName());
        final Activity details = TestApp.start(intent);
        final View content = details.findViewById(R.id.container_fragment_content);
        // The offers of Pearl Street's coffee shop: its free coupon, its full-access one (locked
        // for a free account) and its punchcard; not the coupon of the brand's other shop
        Screens.idleUntil("the coupons", () -> Screens.textView(content, "Free pastry with any coffee") != null);
        assertNotNull(Screens.textView(content, "Buy one latte, get one free"));
        assertNotNull(Screens.textView(content, "Get full access"));
        assertNull(Screens.textView(content, "$2 off a pound of beans"));

        details.findViewById(R.id.checkbox_punchcards).performClick();
        Screens.idleUntil("the punchcards", () -> Screens.textView(content, "Tenth coffee free") != null);

        // The location's story of one page opened by itself; that page is its last, with the Done
        // button that closes it
        Screens.idleUntil("the story's Done button", () -> {
            final View story = details.findViewById(R.id.story_view_pager);
            final View done = story != null ? Screens.textView(story, "Done") : null;
            return done != null && done.getAlpha() == 1f;
        });
        Screens.textView(details.findViewById(R.id.story_view_pager), "Done").performClick();
        Screens.idleUntil("the story closed", () -> details.findViewById(R.id.story_view_pager) == null);

        aboutTextViewSettlesAndTrimsItsCurrentText(details.getApplicationContext());
    }

    /**
     * The about text's view on its own, in windows of its own. Run from the test above: a second
     * test would create the app again and meet the process observers the first one left behind.
     */
    private static void aboutTextViewSettlesAndTrimsItsCurrentText(Context context) {
        final WindowManager windows = context.getSystemService(WindowManager.class);
        final FrameLayout screen = new FrameLayout(context);
        windows.addView(screen, new WindowManager.LayoutParams());
        final String about = "Open daily from seven.\nFresh coffee roasted on site.\nPastries baked every morning.\nFree wifi.\nDogs welcome.";

        // Shown whole in a view as wide as its text, the text is set once, not again on every layout pass
        final CBExpandableTextView expanded = new CBExpandableTextView(context);
        expanded.setText(about);
        expanded.setCollapseText("Hide");
        final int[] changes = {0};
        expanded.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (++changes[0] > 10) {
                    throw new AssertionError("The text is set again on every layout pass");
                }
            }
        });
        screen.addView(expanded, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about + "\n\nHide", expanded.getText().toString());

        // Tapping the collapse label below a short text collapses it to that text alone
        expanded.setText("Closed on Mondays.\nOpen on Sundays.");
        ((Spanned)expanded.getText()).getSpans(0, expanded.length(), ClickableSpan.class)[0].onClick(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed on Mondays.\nOpen on Sundays.", expanded.getText().toString());

        // Collapsed, each text set before the first layout is tracked: the last one is trimmed, and expands whole
        final CBExpandableTextView collapsed = new CBExpandableTextView(context);
        collapsed.setCollapsed(true);
        collapsed.setExpandText("Read more");
        collapsed.setText("Closed on Mondays.");
        collapsed.setText(about);
        screen.removeAllViews();
        screen.addView(collapsed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(collapsed.isTrimmed());
        assertEquals("Open daily from seven.\nFresh coffee roasted on site.\nPastries baked every morning. … Read more", collapsed.getText().toString());
        collapsed.setCollapsed(false);
        assertEquals(about, collapsed.getText().toString());

        // Once the view leaves its screen, that screen's layout passes no longer run its setup; on
        // another screen, that screen's do
        screen.removeAllViews();
        shadowOf(Looper.getMainLooper()).idle();
        collapsed.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a width that wraps, the collapse finds no layout and trims nothing; measured by hand,
        // the view has a layout that no setup has run on yet
        collapsed.setCollapsed(true);
        collapsed.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        collapsed.layout(0, 0, 400, collapsed.getMeasuredHeight());
        screen.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about, collapsed.getText().toString());
        final FrameLayout other = new FrameLayout(context);
        windows.addView(other, new WindowManager.LayoutParams());
        other.addView(collapsed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open daily from seven.\nFresh coffee roasted on site.\nPastries baked every morning. … Read more", collapsed.getText().toString());
    }

    @Test
    public void aboutTextOfWhiteSpaceOnlyTrimsToNothing() {
        // The screen trims a location's rendered about and criteria texts; white space only gives none
        assertEquals("", StringUtil.trim(" \n ").toString());
    }
}
