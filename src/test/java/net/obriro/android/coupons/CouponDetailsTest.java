/*
 * Signs a stored user in and opens a coupon through its link. Once the offer text has loaded, it
 * checks the organization, offer and terms shown. It also checks that the live redeem button is
 * visible and that the watermark container is gone. The local API server is shared by the class
 * and stopped after it.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * A coupon opened through its link shows its offer and terms, and a free coupon can be
 * redeemed in store.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CouponDetailsTest {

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
    public void freeCouponShowsItsTermsAndRedeemButton() throws Throwable {
        TestApp.storeSignedInUser("ann@example.org", "s3cret pass");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        // The link path names the coupon to open; its details load asynchronously, hence the wait
        // on the offer text below.
        final CBCouponDetailsActivity details = CouponsTestSupport.openLink("coupon/1000", CBCouponDetailsActivity.class);
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)details.findViewById(R.id.text_offer)).length() > 0);

        assertEquals("Flatiron Coffee", ((TextView)details.findViewById(R.id.text_organization)).getText().toString());
        assertEquals("Free pastry with any coffee", ((TextView)details.findViewById(R.id.text_offer)).getText().toString());
        assertEquals("Choose any pastry from the case with the purchase of a coffee drink.",
                ((TextView)details.findViewById(R.id.text_offer_details)).getText().toString());
        // The visible live redeem button is what lets this free coupon be redeemed in store.
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_redeem_live).getVisibility());
        // Gone rather than invisible, so the watermark container takes no space in the layout.
        assertEquals(View.GONE, details.findViewById(R.id.container_watermark).getVisibility());
    }
}
