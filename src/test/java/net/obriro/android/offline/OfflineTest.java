/*
 * Follows a user through offline mode. A place is stored by opening its link while online. More's
 * go-offline option is confirmed through its dialog, and the dashboard that follows is polled
 * until it lists the place. A redemption published while offline is shown to stay off the server.
 * The dashboard's online button then brings the app back online, and a later job run must publish
 * the redemption. The device clock is set to now before startup, and each step that finishes later
 * is awaited by polling in bounded rounds of looper idling and short sleeps.
 */
package net.obriro.android.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBOfflineDashboardActivity;
import net.obriro.android.api.CBRedeemService;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.CouponRedemption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A signed-in user who looked at a place goes offline from the More screen: the offline
 * dashboard lists the stored place, a coupon redeemed meanwhile waits, and going back online
 * publishes it.
 */
@RunWith(AppTestRunner.class)
public class OfflineTest {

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
    public void offlineDashboardShowsStoredPlacesAndGoingOnlinePublishesTheQueue() throws Throwable {
        // The device's clock shows the time the app's own calls see (Robolectric's starts in 1970)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("olga@example.com", "secret123");
        final CBApplication application = (CBApplication)RuntimeEnvironment.getApplication();

        // Online, the user looks at Pearl Street Yoga, which the app stores with its coupons
        TestApp.start(Links.follow(Links.view("obriro://location/110"), CBLocationDetailsActivity.class));
        // Runs up to 200 rounds of idling plus a 20 ms sleep, about 4 seconds, until the place is
        // cached; the assert after it gives a clear failure if it never is.
        for (int i = 0; i < 200 && !CBCacheManager.getInstance().hasLocation("110"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(CBCacheManager.getInstance().hasLocation("110"));

        // More > Go offline, confirmed
        final FragmentActivity more = Robolectric.buildActivity(CBMoreActivity.class).setup().get();
        more.findViewById(R.id.more_option_go_offline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The last DialogFragment in the manager is taken as the confirmation; if there is none,
        // the click below throws a NullPointerException.
        DialogFragment confirmation = null;
        for (Fragment fragment : more.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                confirmation = (DialogFragment)fragment;
            }
        }
        confirmation.getDialog().findViewById(R.id.button_positive).performClick();
        // Confirming switches the networking mode right away, before the next screen is read.
        assertEquals(CBApplication.NetworkingMode.OFFLINE_USER_REQUEST, application.getNetworkingMode());

        // The screen started after confirming, waited for up to 3000 ms, must lead to the offline
        // dashboard, which is then started.
        final Activity dashboard = TestApp.start(Links.follow(TestApp.nextStartedActivity(3000), CBOfflineDashboardActivity.class));
        final ListView list = (ListView)((FragmentActivity)dashboard).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_offline_dashboard).getView();
        boolean listed = false;
        // The list fills in later, so its adapter is read again each round; only CBOfflineLocation
        // items with the place's name count.
        for (int wait = 0; wait < 200 && !listed; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                final Object item = list.getAdapter().getItem(i);
                listed |= item instanceof CBOfflineLocation && "Pearl Street Yoga".equals(((CBOfflineLocation)item).getName());
            }
            Thread.sleep(20);
        }
        assertTrue(listed);

        // A coupon redeemed while offline is kept for later
        final CouponRedemption coupon = new CouponRedemption();
        coupon.setRedeemableId("1100");
        coupon.setLocationId("110");
        final CBRedemption redemption = new CBRedemption();
        redemption.setCouponRedemptions(new CouponRedemption[] {coupon});
        redemption.setTimestamp(System.currentTimeMillis());
        CBRedeemService.getInstance().publishRedemption(redemption, false);
        // Running the publisher job while offline must leave this user's redemptions on the server
        // empty.
        Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class);
        assertEquals(0, sServer.getState().redemptions("olga@example.com").size());

        // Go online: the server answers its health check, the feed comes back and the queue is sent
        dashboard.findViewById(R.id.button_online).performClick();
        Intent next = null;
        // Polls up to 200 times, 20 ms each, for the screen the online button starts, which comes
        // once the server answers its health check.
        for (int i = 0; i < 200 && next == null; i++) {
            next = TestApp.nextStartedActivity(20);
        }
        assertEquals(CBApplication.NetworkingMode.ONLINE, application.getNetworkingMode());
        // The screen started on going online must lead to the feed.
        Links.follow(next, CBFeedActivity.class);
        // Re-runs the publisher job up to 100 times with 20 ms pauses until a run returns nonzero,
        // since the queue may not be sendable at once.
        for (int i = 0; i < 100 && Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class) == 0; i++) {
            Thread.sleep(20);
        }
        // Exactly one redemption is expected on the server, meaning the queued one was sent once.
        assertEquals(1, sServer.getState().redemptions("olga@example.com").size());
    }
}
