/*
 * Checks that a redemption made without a network is held back and published later. After signing
 * in, the test opens coupon 1401 by link, turns the network off and redeems it; the redeem screen
 * still shows the redemption code. While offline, the publisher job runs nothing and the server
 * still reports the coupon as not redeemed. Once the network is back, one pending job runs and the
 * server reports the coupon as redeemed.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.CBRedeemService;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.requests.params.GetCouponsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ApiServer;

/**
 * A coupon redeemed while the device has no network is kept and published once the
 * network is back.
 */
@RunWith(AppTestRunner.class)
public class OfflineRedemptionTest {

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
    public void redemptionMadeOfflineIsPublishedOnceOnline() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("eve@example.org", "s3cret pass");
        final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/1401", CBCouponDetailsActivity.class);
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);

        // The network goes down only after the coupon has loaded, so the screen already has its
        // data when the redemption is made offline.
        setNetwork(NetworkInfo.State.DISCONNECTED);
        final Activity redeem = CouponsTestSupport.confirmRedeem(details, R.id.button_redeem_live);
        assertEquals("036000291469", ((TextView)redeem.findViewById(R.id.text_redemption_code)).getText().toString());
        CouponsTestSupport.done(redeem, details);
        // runPending returns how many jobs ran; 0 here means nothing was sent while disconnected.
        assertEquals(0, Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class));
        assertFalse(redeemed("1401"));

        setNetwork(NetworkInfo.State.CONNECTED);
        // Exactly one pending publisher job runs once the network is connected.
        assertEquals(1, Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class));
        assertTrue(redeemed("1401"));
    }

    /**
     * Sets an available Wi-Fi NetworkInfo in the given state with a matching detailed state, sends
     * the connectivity broadcast, and idles the main looper so receivers see the change before the
     * method returns.
     */
    private static void setNetwork(NetworkInfo.State state) {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fetches the single coupon by id from the server and reads the first result, so the answer
     * reflects what was published and not local state.
     */
    private static boolean redeemed(String couponId) throws Throwable {
        return CBApiManager.getInstance().getCoupons(new GetCouponsParams().setCouponIds(new String[] {couponId})).getObject()[0].isRedeemed();
    }
}
