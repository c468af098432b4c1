package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Job 52: a user signed in for over a week, in a fifth session, is asked on coming to the
 * foreground whether they enjoy the app; yes and yes again open the store listing, and the
 * question is not asked again.
 */
@RunWith(AppTestRunner.class)
public class RateAppTest {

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
    public void aLongtimeUserIsAskedToRateTheApp() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("liv@example.com", "secret123");
        final CBPreferencesManager preferences = CBPreferencesManager.getInstance();
        preferences.setUserAuthenticationDate(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        preferences.setUserSessionsCount(5);
        preferences.setRateApplicationCounter(3);

        final FragmentActivity more = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBMoreActivity.class));
        AccountScreens.press(AccountScreens.awaitDialog(more.getString(R.string.KEnjoyingObriRoExperienceQ)), R.id.button_positive);
        AccountScreens.press(AccountScreens.awaitDialog(more.getString(R.string.KRateAppQ)), R.id.button_positive);
        final Intent store = TestApp.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + more.getPackageName(), store.getDataString());
        assertFalse(preferences.isShowRateDialog());
        assertEquals(0, preferences.getRateApplicationCounter());
    }
}
