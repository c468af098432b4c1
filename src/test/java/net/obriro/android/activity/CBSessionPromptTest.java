package net.obriro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.R;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The prompts of a session (here: an update of the app is available) show on the first screen
 * that needs a session, and not again on the next screen of the same session.
 */
@RunWith(AppTestRunner.class)
public class CBSessionPromptTest {

    private static final String EMAIL = "prompt@example.com";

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
    public void updatePromptShowsOncePerSession() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn(EMAIL, "secret123");
        // The server now tells this user that the app needs an update; signing in again reads it
        sServer.getState().user(EMAIL).put("app_needs_update_show_screen", 1);
        TestApp.signIn(EMAIL, "secret123");

        TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBDiscoverActivity.class));
        final Intent prompt = TestApp.nextStartedActivity(1000);
        assertEquals(CBQueryApplicationUpdateActivity.class.getName(), prompt.getComponent().getClassName());
        final FragmentActivity update = (FragmentActivity)TestApp.start(prompt);
        final View page = update.getSupportFragmentManager().findFragmentById(R.id.fragment_query_application_update).getView();
        assertEquals("Update available", ((TextView)page.findViewById(R.id.text_title)).getText().toString());
        final Button later = page.findViewById(R.id.button_neutral);
        assertEquals("Later", later.getText().toString());
        later.performClick();
        assertTrue(update.isFinishing());

        TestApp.start(new Intent(RuntimeEnvironment.getApplication(), CBCollectionsListActivity.class));
        assertNull(TestApp.nextStartedActivity(500));
    }
}
