/*
 * Checks a one-time hint fragment on the More screen. The hint is found by its tag, and its
 * message and visible bubble are checked. It is then acknowledged and expected to be gone, first
 * from the same screen once its animations end and then from a fresh More screen.
 * hintAfterAnimations polls the fragment manager because the hint leaves only after its
 * animations, not at the moment of the click.
 */
package net.obriro.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A contextual hint (the nearby offers of the home option, shown on the other menu screens) shows
 * until the user says they got it, and not again when the screen opens again.
 */
@RunWith(AppTestRunner.class)
public class CBContextHelpFragmentTest {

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
    public void hintShowsOnceAndNotAgainAfterItWasSeen() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("hints@example.com", "secret123");

        final FragmentActivity more = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        // The tag is the same one that hintAfterAnimations polls; if no fragment has it, getView()
        // throws a NullPointerException here.
        final View hint = more.getSupportFragmentManager().findFragmentByTag("CBContextHelpFragment").getView();
        assertEquals("This is the offer closest to you.",
                ((TextView)hint.findViewById(R.id.text_message)).getText().toString());
        assertEquals(View.VISIBLE, hint.findViewById(R.id.container_bubble).getVisibility());
        hint.findViewById(R.id.button_acknowledge).performClick();
        // Acknowledging starts the hint's exit; it leaves the fragment manager only once its
        // animations have run.
        assertNull(hintAfterAnimations(more));

        // The first screen is finished so that the second start is a new instance, on which the
        // already acknowledged hint is expected to stay away.
        more.finish();
        final FragmentActivity moreAgain = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        assertNull(hintAfterAnimations(moreAgain));
    }

    /** The screen's hint once its animations have run. */
    private static Fragment hintAfterAnimations(FragmentActivity activity) throws InterruptedException {
        // Runs at most 50 rounds of 100 ms on the main looper, so 5 seconds of looper time, and
        // stops as soon as the tag is gone; the short real sleep also lets other threads move on.
        for (int i = 0; i < 50 && activity.getSupportFragmentManager().findFragmentByTag("CBContextHelpFragment") != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Reads the tag once more after the loop: the result is null if the hint left, or the
        // fragment itself if all 50 rounds ran out.
        return activity.getSupportFragmentManager().findFragmentByTag("CBContextHelpFragment");
    }
}
