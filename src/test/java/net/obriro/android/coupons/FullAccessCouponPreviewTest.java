/*
 * Starts the full-access coupon preview with the extras that a location's offers would pass for a
 * free account: location 100, coupon 1001, the reload flag and the preview flag. Once the offer
 * text has loaded, the test checks that neither redeem button is visible and that the watermark
 * reads the preview string. The last child of the action container must be the full access button,
 * and tapping it must start the purchase screen. The signed-in user is stored before startup, and
 * one API server runs for the whole class.
 */
package net.obriro.android.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBFullAccessCouponPreviewActivity;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.testing.AppTestRunner;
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
 * The preview of a full-access coupon, as a location's offers open it for a free account,
 * cannot be redeemed and offers full access instead.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FullAccessCouponPreviewTest {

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
    public void fullAccessCouponIsLockedForAFreeAccount() throws Throwable {
        TestApp.storeSignedInUser("dan@example.org", "s3cret pass");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        // The intent that a location's offers build for a coupon locked to a free account
        final CBLocation location = new CBLocation();
        // Only the ids are set, so the offer text checked below has to come from the screen's own
        // loading, which is why the test waits for it.
        location.setId("100");
        final CBCoupon coupon = new CBCoupon();
        coupon.setId("1001");
        // The screen is started directly with an intent rather than by link, and the extras are
        // given by their key strings.
        final CBFullAccessCouponPreviewActivity preview = (CBFullAccessCouponPreviewActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBFullAccessCouponPreviewActivity.class).putExtra("EXTRA_LOCATION", location)
                        .putExtra("EXTRA_COUPON", coupon).putExtra("EXTRA_RELOAD_REQUIRED", true).putExtra("EXTRA_IS_PREVIEW", true));
        CouponsTestSupport.waitFor("the coupon", () -> ((TextView)preview.findViewById(R.id.text_offer)).length() > 0);
        assertEquals("Buy one latte, get one free", ((TextView)preview.findViewById(R.id.text_offer)).getText().toString());
        // Both redeem buttons must be gone, because a locked preview offers no way to redeem.
        assertEquals(View.GONE, preview.findViewById(R.id.button_redeem_live).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.button_redeem_online).getVisibility());
        assertEquals(preview.getString(R.string.KPreview), ((TextView)preview.findViewById(R.id.text_watermark)).getText().toString());

        final ViewGroup actions = preview.findViewById(R.id.container_action_buttons);
        // The full access button is found by its place as the last child of the container, not by
        // id, so adding a button after it would break this check.
        final Button getFullAccess = (Button)actions.getChildAt(actions.getChildCount() - 1);
        assertEquals(preview.getString(R.string.KGetFullAccess), getFullAccess.getText().toString());
        getFullAccess.performClick();
        // getNextStartedActivity takes the intent from the shadow's queue, and only its component
        // class is checked.
        final Intent purchase = shadowOf(preview).getNextStartedActivity();
        assertNotNull(purchase);
        assertEquals(CBPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
    }
}
