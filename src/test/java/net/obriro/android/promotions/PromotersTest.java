/*
 * Walks one signed-in user from the promote-affiliate link, through the promoter form, to the
 * promotions screen, checking the server record after each step that writes to it. The same
 * activity first shows the affiliate offer, then shows the promoter form after its positive
 * button, and finishes once the form is saved. The intent it starts next opens the promotions
 * screen. Sharing a promotion is checked twice: by the package of the started share intent and by
 * the promoter statistics the API reports.
 */
package net.obriro.android.promotions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBPromoteAffiliateActivity;
import net.obriro.android.activity.CBPromotionsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * The promote-affiliate link makes the user a supporter and then a promoter, with the details
 * typed in stored on the server replacement; my promotions then show the promoter and post the
 * channel a promotion is shared on.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PromotersTest {

    private static final String EMAIL = "pat@example.com";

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
    public void becomingAPromoterStoresTheDetails() throws Throwable {
        TestApp.storeSignedInUser(EMAIL, "secret123");
        TestApp.allowLocation();
        TestApp.awaitStartup();

        final Activity promote = TestApp.start(Links.follow(Links.view("obriro://promote-affiliate?affiliate_code=LODOCLUB"),
                CBPromoteAffiliateActivity.class));
        // The null check covers the view not existing yet; the affiliate code is read from the
        // server only after the status text is filled in.
        Screens.until("the offer to become a promoter", () -> promote.findViewById(R.id.text_update_status) != null
                && ((TextView) promote.findViewById(R.id.text_update_status)).length() > 0);
        assertEquals("LODOCLUB", sServer.getState().user(EMAIL).getJSONObject("affiliate").getString("code"));
        promote.findViewById(R.id.button_positive).performClick();
        // The form's fields exist only once the positive button has moved the screen on, so the
        // test waits for the name field before typing.
        Screens.until("the promoter form", () -> promote.findViewById(R.id.edit_promoter_name) != null);
        ((EditText) promote.findViewById(R.id.edit_promoter_name)).setText("Union Station Runners");
        ((EditText) promote.findViewById(R.id.edit_promoter_code)).setText("UNION");
        promote.findViewById(R.id.button_save).performClick();
        // Finishing marks the save as complete, and the promoter object is read from the server
        // only after it.
        Screens.until("the promoter stored", promote::isFinishing);
        final JSONObject promoter = sServer.getState().user(EMAIL).getJSONObject("promoter");
        assertEquals("Union Station Runners", promoter.getString("name"));
        assertEquals("UNION", promoter.getString("code"));

        // My promotions show the promoter; a promotion shared through a messaging app is posted
        final Intent next = shadowOf(promote).getNextStartedActivity();
        // The promote screen starts the promotions screen once it finishes.
        assertEquals(CBPromotionsActivity.class.getName(), next.getComponent().getClassName());
        // Returns the installed app's package name, which the share intent's target is compared
        // against below.
        final String messages = Screens.installMessagingApp();
        final Activity promotions = TestApp.start(next);
        final TextView name = promotions.findViewById(R.id.text_promoter_name);
        // contentEquals compares characters, so this works whatever CharSequence type the view
        // returns.
        Screens.until("the promoter", () -> "Union Station Runners".contentEquals(name.getText()));
        promotions.findViewById(R.id.button_promote).performClick();
        // The promote button opens a dialog listing apps; tapping the Messages row starts the
        // share intent.
        Screens.tapRow(Screens.shownDialog().findViewById(R.id.list_apps), "Messages");
        final Intent shared = shadowOf(promotions).getNextStartedActivity();
        assertEquals(messages, shared.getComponent().getPackageName());
        // The channel is posted apart from starting the share, so the test polls the promoter
        // statistics until exactly one promotion is counted.
        Screens.until("the channel posted", () -> promotionsSent() == 1);
    }

    /**
     * Reads the count through the app's API client, so the value comes from the server's promoter
     * status. The method declares no exceptions, so any failure of the call is wrapped in an
     * AssertionError, which fails the test from within the wait.
     */
    private static int promotionsSent() {
        try {
            return CBApiManager.getInstance().getPromoterStatus().getObject().getStatistics().getPromotionsSent();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }
}
