/*
 * Walks the suggest-merchant form, opened from the more menu, against a local API server started
 * once for the class. A one-letter city is refused with an inline error and no dialog. A full city
 * is then accepted, the thank-you dialog is dismissed and the screen finishes. The send is checked
 * on the server by running the scheduled event-upload job and searching the server's recorded
 * events by type id, so the job can only be run after the screen has queued the event.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.log.CBApiLogService;
import net.obriro.android.activity.CBSuggestMerchantActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Jobs;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.EventType;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A suggestion with a too-short city is refused on the screen (any website passes the
 * app's check); a complete one thanks the user and reaches the replacement as a suggest-merchant
 * event.
 */
@RunWith(AppTestRunner.class)
public class SuggestMerchantTest {

    /**
     * Shared by every test in the class: set in startServer before any test runs and stopped after
     * all of them.
     */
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
    public void anIncompleteSuggestionIsRefusedAndACompleteOneIsPosted() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("uma@example.com", "secret123");
        final FragmentActivity more = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        more.findViewById(R.id.more_option_suggest_merchant).performClick();
        // The click only starts an intent, so the test checks its target and then launches it
        // itself to get a live form screen.
        final Intent suggestIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBSuggestMerchantActivity.class.getName(), suggestIntent.getComponent().getClassName());
        final FragmentActivity suggest = (FragmentActivity)TestApp.start(suggestIntent);

        ((EditText)suggest.findViewById(R.id.edit_name)).setText("Corner Deli");
        ((EditText)suggest.findViewById(R.id.edit_location)).setText("B");
        ((EditText)suggest.findViewById(R.id.edit_website)).setText("cornerdeli.example");
        ((EditText)suggest.findViewById(R.id.edit_reason)).setText("Best sandwiches");
        suggest.findViewById(R.id.button_send).performClick();
        // String.valueOf turns a missing error (null) into the text "null", so a city that was not
        // refused fails this comparison instead of throwing.
        assertEquals(suggest.getString(R.string.KErrInvalidCityState), String.valueOf(((CBEditText)suggest.findViewById(R.id.edit_location)).getError()));
        // With no dialog shown, the thank-you never appeared, so the refused suggestion was not
        // sent.
        assertNull(Screens.shownDialog());

        ((EditText)suggest.findViewById(R.id.edit_location)).setText("Boulder, CO");
        suggest.findViewById(R.id.button_send).performClick();
        AccountScreens.press(AccountScreens.awaitDialog(suggest.getString(R.string.KThankYouMerchantSuggestion)), R.id.button_positive);
        Screens.until("the screen to finish", suggest::isFinishing);

        // The system runs the event upload that the app scheduled.
        Jobs.runPending(CBApiLogService.EventDispatcherJobService.class);
        JSONObject posted = null;
        for (JSONObject event : sServer.getState().events()) {
            // There is no break, so if several suggest-merchant events were recorded the last one
            // wins; if there was none, posted stays null and the test fails on the next line.
            if (event.optInt("type_id") == EventType.SUGGEST_MERCHANT.id) {
                posted = event;
            }
        }
        assertEquals("Corner Deli", posted.getJSONObject("data").getString("merchant_name"));
        assertEquals("Boulder, CO", posted.getJSONObject("data").getString("city_state"));
    }
}
