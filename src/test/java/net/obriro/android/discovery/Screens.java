package net.obriro.android.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.testing.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the discovery tests: reaching the feed from the launcher, waiting for the app's
 * loaders (they run on their own threads), and reading or touching what a screen shows.
 */
final class Screens {

    private Screens() {}

    /** The launcher, its trampoline and the feed they lead to, with the stored user signed in. */
    static ActivityController<CBFeedActivity> launchToFeed() throws Exception {
        final android.app.Application application = RuntimeEnvironment.getApplication();
        TestApp.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        final Intent root = TestApp.nextStartedActivity(10000);
        if (!CBRootActivity.class.getName().equals(root.getComponent().getClassName())) {
            throw new AssertionError("The launcher went to " + root);
        }
        TestApp.start(root);
        final Intent feed = TestApp.nextStartedActivity(1000);
        if (!CBFeedActivity.class.getName().equals(feed.getComponent().getClassName())) {
            throw new AssertionError("The start went to " + feed);
        }
        final ActivityController<CBFeedActivity> controller = Robolectric.buildActivity(CBFeedActivity.class, feed).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (the shared wait). */
    static void idleUntil(String what, BooleanSupplier condition) {
        net.obriro.android.testing.Screens.until(what, condition);
    }

    /** Lets time pass on the main looper, for animations and delayed posts. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lays the view out tall enough that a list binds every row. */
    static void layOutTall(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** The texts of the shown text views under the view, in layout order. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                collectTexts(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view under root whose text is the given one, or null. */
    static TextView textView(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView)root).getText().toString())) {
            return (TextView)root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
                final TextView found = textView(((ViewGroup)root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger dragged across the view's middle from its left edge to past its right. */
    static void swipeRight(View list, View row) {
        final float y = row.getTop() + row.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            idleFor(10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    10 + i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                10 + row.getWidth(), y, 0));
        idleFor(1000);
    }
}
