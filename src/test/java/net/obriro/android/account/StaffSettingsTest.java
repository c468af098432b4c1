/*
 * Checks a hidden staff entry point: a two-finger tap on the account settings screen opens the
 * staff settings, but only for a staff account. The test marks the user as staff on the server and
 * signs in again, so the new sign-in carries the flag. It then sends a second-pointer-down touch
 * event to the settings fragment's view, starts the staff screen it opens and turns off the
 * compression switch. Both the API manager and the stored preferences must then report compression
 * off.
 */
package net.obriro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAccountSettingsActivity;
import net.obriro.android.activity.CBStaffAccountSettingsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A staff member's two-finger tap on the account settings opens the staff settings, whose
 * compression switch turns the API's compression off.
 */
@RunWith(AppTestRunner.class)
public class StaffSettingsTest {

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
    public void twoFingerTapOpensStaffSettingsWhoseSwitchTurnsCompressionOff() throws Throwable {
        TestApp.allowLocation();
        TestApp.signIn("kim@example.com", "secret123");
        // The staff flag is set on the server after the first sign-in, so the session from that
        // sign-in does not yet have it.
        sServer.getState().user("kim@example.com").put("is_staff", 1);
        CBApiManager.getInstance().logout();
        // Logging out and signing in again gives a session that includes the staff flag set above.
        TestApp.signIn("kim@example.com", "secret123");

        final FragmentActivity settings = (FragmentActivity)TestApp.start(
                new Intent(RuntimeEnvironment.getApplication(), CBAccountSettingsActivity.class));
        // The fragment's root view receives the touch, as the tap lands on the screen's
        // background.
        final View background = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_account_settings).getView();
        final MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointers need different ids; the first keeps the default 0 and the second gets
        // 1.
        pointers[1].id = 1;
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The action code is ACTION_POINTER_DOWN for pointer index 1: 5 | (1 << 8) = 261, meaning
        // a second finger goes down while the first is held; both pointers sit at (0, 0).
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        final Intent staffIntent = TestApp.nextStartedActivity(1000);
        assertEquals(CBStaffAccountSettingsActivity.class.getName(), staffIntent.getComponent().getClassName());

        final FragmentActivity staff = (FragmentActivity)TestApp.start(staffIntent);
        final Switch compression = staff.findViewById(R.id.setting_api_compression);
        // Compression starts switched on, so one click turns it off.
        assertTrue(compression.isChecked());
        compression.performClick();
        // The switch acts at once, without leaving the screen: both the API manager and the
        // preferences must already report compression off.
        assertFalse(CBApiManager.getInstance().isUsingCompression());
        assertFalse(CBPreferencesManager.getInstance().isApiUsingCompression());
    }
}
