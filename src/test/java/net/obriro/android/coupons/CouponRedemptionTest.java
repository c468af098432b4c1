/*
 * Signs a user in and first checks that the redeem confirmation is shown anew after the screen is
 * turned. It then opens a coupon by link, confirms redemption, and checks the redeem screen's
 * offer, code and code image. Running the pending publisher job sends the redemption, after which
 * the server reports the coupon redeemed. Closing the redeem screen returns to the details screen,
 * where the live redeem button is now gone.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.CBRedeemService;
import net.obriro.android.fragment.dialog.RedemptionConfirmationDialog;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.requests.params.GetCouponsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.ApiServer;

/**
 * Redeeming a coupon in store shows its code, publishes the redemption to the server and
 * marks the coupon redeemed.
 */
@RunWith(AppTestRunner.class)
public class CouponRedemptionTest {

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
    public void redeemingInStorePublishesTheRedemptionAndMarksTheCouponRedeemed() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("bob@example.org", "s3cret pass");

        // Turned while the confirmation shows, the screen closes that dialog, which lost its coupon and listener, and asks anew
        final Dialog again = CouponsTestSupport.shownAgainAfterTurning(R.id.button_redeem_live, RedemptionConfirmationDialog.class);
        // The new dialog fetches the offer's redemption details itself; its content is only
        // checked once the progress container has gone.
        CouponsTestSupport.waitFor("the offer's redemption details", () -> again.findViewById(R.id.container_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.container_content).getVisibility());
        // The neutral button closes this first dialog before the coupon is opened again through
        // its link.
        again.findViewById(R.id.button_neutral).performClick();

        final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/1000", CBCouponDetailsActivity.class);
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);
        final Activity redeem = CouponsTestSupport.confirmRedeem(details, R.id.button_redeem_live);

        assertEquals("Free pastry with any coffee", ((TextView)redeem.findViewById(R.id.text_offer)).getText().toString());
        assertEquals("FC1000", ((TextView)redeem.findViewById(R.id.text_redemption_code)).getText().toString());
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.image_redemption_code).getVisibility());
        // Exactly one publisher job is pending; running it sends the redemption, which the next
        // check reads back from the server.
        assertEquals(1, Jobs.runPending(CBRedeemService.RedemptionsPublisherJobService.class));
        assertTrue(CBApiManager.getInstance().getCoupons(new GetCouponsParams().setCouponIds(new String[] {"1000"}))
                .getObject()[0].isRedeemed());

        CouponsTestSupport.done(redeem, details);
        assertTrue(redeem.isFinishing());
        // Back on the details screen, the live redeem button is gone for the coupon now marked
        // redeemed.
        assertEquals(View.GONE, details.findViewById(R.id.button_redeem_live).getVisibility());
    }
}
