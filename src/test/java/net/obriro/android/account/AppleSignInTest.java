/*
 * Feeds Apple's sign-in answer to CBAppleSignInActivity by calling its WebViewClient with a
 * redirect to the app's callback address. It checks that the code reaches the sign-in screen's
 * result, that the server replacement refuses it, and that no session is created. A second part
 * builds the Apple screen with ActivityController and recreates it as on rotation. It then checks
 * that the new instance still accepts an answer carrying the state read before recreation. The
 * request helper builds the WebResourceRequest that shouldOverrideUrlLoading receives.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Map;

import net.obriro.android.R;
import net.obriro.android.activity.CBAppleSignInActivity;
import net.obriro.android.activity.CBSignInAccountActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Screens;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ApiServer;

/**
 * Apple's sign-in page answers on the app's redirect address (fed here, as Apple can't be
 * reached); the app sends that answer to the replacement's /users/auth/apple, which can't verify
 * it, and the screen shows the refusal and lets the user try again.
 */
@RunWith(AppTestRunner.class)
public class AppleSignInTest {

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
    public void appleAnswerIsSentToTheServerWhichRefusesIt() throws Throwable {
        TestApp.allowLocation();
        final FragmentActivity signIn = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBSignInAccountActivity.class));
        signIn.findViewById(R.id.button_apple).performClick();
        final Intent appleIntent = TestApp.nextStartedActivity(1000);
        final Activity apple = TestApp.start(appleIntent);
        assertEquals(CBAppleSignInActivity.class, apple.getClass());

        final WebView webView = apple.findViewById(R.id.web_view);
        // The answer echoes the state value from the URL the screen loaded, read here from the
        // WebView's last loaded URL.
        final String state = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
        // Apple's fields go into one param query parameter as a single form string: the state,
        // code c-123, id_token t-456, and user set to an encoded empty JSON object.
        final Uri redirect = Uri.parse("https://app-api.example/apple/signin/callback").buildUpon()
                .appendQueryParameter("param", "state=" + state + "&code=c-123&id_token=t-456&user=%7B%7D").build();
        // A true return means the client handled the callback itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect)));
        Screens.until("the screen to finish", apple::isFinishing);
        assertEquals("c-123", shadowOf(apple).getResultIntent().getStringExtra(CBAppleSignInActivity.EXTRA_AUTHORIZATION_CODE));

        // The Apple screen's result is handed to the sign-in screen together with the intent that
        // started it, so the sign-in screen handles it as its own result.
        AccountScreens.returnResult(apple, signIn, appleIntent);
        AccountScreens.awaitDialog("Sign-in with Apple could not be verified.");
        // After the refusal the Apple button is enabled again, so the user can try again.
        assertTrue(signIn.findViewById(R.id.button_apple).isEnabled());
        assertNull(CBApiManager.getInstance().getUserSession());

        // Turned while Apple's page shows, the screen still takes that page's answer
        final ActivityController<CBAppleSignInActivity> turned = Robolectric.buildActivity(CBAppleSignInActivity.class, appleIntent).setup();
        final String turnedState = Uri.parse(shadowOf((WebView)turned.get().findViewById(R.id.web_view)).getLastLoadedUrl()).getQueryParameter("state");
        // recreate destroys the activity and builds a new instance, so the WebView is looked up
        // again on the new one.
        turned.recreate();
        final WebView turnedView = turned.get().findViewById(R.id.web_view);
        shadowOf(turnedView).getWebViewClient().shouldOverrideUrlLoading(turnedView, request(Uri.parse("https://app-api.example/apple/signin/callback").buildUpon()
                .appendQueryParameter("param", "state=" + turnedState + "&code=c-789").build()));
        // RESULT_OK with code c-789 shows that the recreated screen accepted the state created by
        // the first instance.
        assertEquals(Activity.RESULT_OK, shadowOf(turned.get()).getResultCode());
        assertEquals("c-789", shadowOf(turned.get()).getResultIntent().getStringExtra(CBAppleSignInActivity.EXTRA_AUTHORIZATION_CODE));
    }

    /**
     * Builds a minimal request for shouldOverrideUrlLoading: a main-frame redirect to the given
     * URI, method POST, with no gesture and no headers.
     */
    private static WebResourceRequest request(final Uri uri) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
