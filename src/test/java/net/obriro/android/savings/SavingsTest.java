/*
 * Posts one coupon redemption through the app's API client, then opens the savings list and checks
 * the business and the day shown for it. A row tap opens that saving's edit screen, where new
 * amounts are saved and then checked on the server and in the refreshed list. The edit screen is
 * started for a result, and the test hands that result back to the list with receiveResult, which
 * is what makes the list show the corrected amount. serverSaving reads from the server afresh on
 * each call.
 */
package net.obriro.android.savings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Instant;
import java.time.ZoneId;

import net.obriro.android.R;
import net.obriro.android.activity.CBSavingsActivity;
import net.obriro.android.activity.CBUpdateSavingActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.model.Saving;
import net.obriro.sdk.requests.params.GetSavingsParams;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import server.ApiServer;

/**
 * My savings list the redemptions the server replacement holds, grouped by business; a saving
 * corrected on its own screen is stored there.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SavingsTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static Saving serverSaving() throws Throwable {
        // Assumes the redemption posted in this test is the first saving of the first group; an
        // empty result throws an index exception.
        return CBApiManager.getInstance().getSavings(new GetSavingsParams()).getObject().get(0).getSavings()[0];
    }

    @Test
    public void savingsListRedemptionsAndACorrectionIsStored() throws Throwable {
        TestApp.storeSignedInUser("sid@example.com", "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();
        // A coupon redeemed in the shop earlier
        final CouponRedemption coupon = new CouponRedemption();
        coupon.setRedeemableId("1000");
        coupon.setLocationId("100");
        final Redemption redemption = new Redemption();
        redemption.setCouponRedemptions(new CouponRedemption[] { coupon });
        redemption.setLatitude(TestApp.LATITUDE);
        redemption.setLongitude(TestApp.LONGITUDE);
        // Kept so the expected date text below is built from the same instant that was sent.
        final long redeemed = System.currentTimeMillis();
        redemption.setTimestamp(redeemed);
        final PublishRedemptionsParams params = new PublishRedemptionsParams();
        params.setRedemptions(new Redemption[] { redemption });
        // Posted before the list opens, so the list's first load already includes it.
        CBApiManager.getInstance().publishCouponRedemptions(params, null);

        // The list is opened by its app-scheme link, like the other screens these tests open.
        final Activity savings = TestApp.start(Links.follow(Links.view("obriro://my-savings"), CBSavingsActivity.class));
        final ListView list = savings.findViewById(R.id.list_savings);
        Screens.row(list, "Flatiron Coffee");
        // on the day it was redeemed
        Screens.row(list, "Redeemed on " + Instant.ofEpochMilli(redeemed).atZone(ZoneId.systemDefault()).toLocalDate());

        // Its saving, corrected
        Screens.tapRow(list, "Free pastry with any coffee");
        // The row tap starts the update screen for a result; the returned record keeps the intent,
        // so the result can be delivered back to the list below.
        final ShadowActivity.IntentForResult correct = shadowOf(savings).getNextStartedActivityForResult();
        assertEquals(CBUpdateSavingActivity.class.getName(), correct.intent.getComponent().getClassName());
        // Started from the captured intent, so the update screen receives the extras the list put
        // in it.
        final Activity update = TestApp.start(correct.intent);
        ((EditText) update.findViewById(R.id.edit_actual_amount)).setText("4.5");
        ((EditText) update.findViewById(R.id.edit_total_amount_spent)).setText("18");
        // Saving sends the edited amounts, and the screen finishing marks that the save completed.
        update.findViewById(R.id.button_save).performClick();
        Screens.until("the saving stored", update::isFinishing);
        // Compared as floats with a 0.001 tolerance.
        assertEquals(4.5f, serverSaving().getActualSavings(), 0.001f);
        // The total spent is compared the same way as the actual saving, within 0.001.
        assertEquals(18f, serverSaving().getTotalTransactionValue(), 0.001f);

        // The list shows it corrected
        shadowOf(savings).receiveResult(correct.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        // After the result is delivered, the list shows the corrected saving; the expected text is
        // $4.5, not $4.50.
        Screens.row(list, "You saved $4.5");
    }
}
