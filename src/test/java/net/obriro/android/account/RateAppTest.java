/*
 * Builds up a user history that qualifies for the rating prompt and checks the prompt flow. Three
 * sessions each redeem a different coupon, a fourth only opens the more screen, and the stored
 * sign-in date is moved back a week, so the fifth session qualifies. Between sessions, leave()
 * pauses and stops every screen and idles past the lifecycle delay, so each return counts as a new
 * foreground. Two positive answers must start a market view intent for the app's package, turn the
 * prompt off and reset its counter.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.util.Date;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.coupons.CouponsTestSupport;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A user signed in for over a week, with three redemptions, in a fifth session, is asked on
 * coming to the foreground whether they enjoy the app; yes and yes again open the store listing, and the
 * question is not asked again.
 */
@RunWith(AppTestRunner.class)
public class RateAppTest {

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
    public void aLongtimeUserIsAskedToRateTheApp() throws Throwable {
        TestApp.allowLocation();
        // Startup is awaited before signing in, so the sign-in does not overlap the app's own
        // start-up work.
        TestApp.awaitStartup();
        TestApp.signIn("liv@example.com", "secret123");
        // Four sessions: three with a coupon redeemed, then one more
        for (String coupon : new String[] {"1000", "1100", "1200"}) {
            // Each coupon is opened through an in-app link of the form "coupon/1000", so every
            // pass is a separate coupon.
            final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/" + coupon, CBCouponDetailsActivity.class);
            // The offer text is filled in once the coupon has loaded; redeeming before that would
            // act on an empty screen.
            Screens.until("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);
            final Activity redeem = CouponsTestSupport.confirmRedeem(details, R.id.button_redeem_live);
            CouponsTestSupport.done(redeem, details);
            // Putting the app in the background after each redemption ends that session, so the
            // next screen start begins a new one.
            leave();
        }
        final Intent moreIntent = new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class);
        TestApp.start(moreIntent);
        // This fourth session has no redemption; it only adds to the session count.
        leave();
        // The sign-in a week earlier
        final CBPreferencesManager preferences = CBPreferencesManager.getInstance();
        // 7L * 24 * 3600 * 1000 is 604,800,000 ms, one week, subtracted from the stored sign-in
        // time.
        preferences.setUserAuthenticationDate(new Date(preferences.getUserAuthenticationDate().getTime() - 7L * 24 * 3600 * 1000));

        final FragmentActivity more = (FragmentActivity)TestApp.start(moreIntent);
        // The first question is whether the user enjoys the app; answering yes leads on to the
        // rating question.
        AccountScreens.press(AccountScreens.awaitDialog(more.getString(R.string.KEnjoyingObriRoExperienceQ)), R.id.button_positive);
        AccountScreens.press(AccountScreens.awaitDialog(more.getString(R.string.KRateAppQ)), R.id.button_positive);
        final Intent store = TestApp.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + more.getPackageName(), store.getDataString());
        assertFalse(preferences.isShowRateDialog());
        // After the user has agreed to rate, the prompt is turned off and its counter is reset to
        // 0.
        assertEquals(0, preferences.getRateApplicationCounter());
    }

    /** Every screen stops and, once the lifecycle's delay has passed, the app is in the background. */
    private static void leave() {
        // The androidx lifecycle monitor tracks each activity's current stage, so every open
        // screen can be found without keeping references.
        final ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity screen : monitor.getActivitiesInStage(Stage.RESUMED)) {
            // Resumed screens are paused first, as Android always pauses an activity before
            // stopping it.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        // After the first loop, the screens that were resumed are now in PAUSED; screens that were
        // only started are in STARTED, and both sets must be stopped.
        for (Stage stage : new Stage[] {Stage.STARTED, Stage.PAUSED}) {
            for (Activity screen : monitor.getActivitiesInStage(stage)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
            }
        }
        // One second of looper time covers the lifecycle's delay before the app counts as being in
        // the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
