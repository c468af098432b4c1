/*
 * Drives the punch scanner with a shadow back camera. The test registers the camera info, the
 * camera feature and the permission, opens the scanner by link, and gives its preview a 640 by 480
 * surface. Frames go in through the shadow camera's preview callback. A QR code holding one punch
 * for punchcard 500 brings a result dialog and one punch on the server. A QR of plain text brings
 * the error alert and leaves the count unchanged. Last, the preview's autofocus scheduling is
 * checked against the main looper's clock, and the scanner is paused after a focus callback.
 */
package net.obriro.android.coupons;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import net.obriro.android.R;
import net.obriro.android.activity.CBPunchScannerActivity;
import net.obriro.android.fragment.CBPunchScannerFragment;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.PunchScanResultDialogFragment;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;
import net.obriro.android.widget.CBCameraPreview;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import server.ApiServer;

/**
 * The scanner reads a punch code from the camera and the punch is counted; a code that is
 * not a punch code is refused. The camera is the device's: the test shows it the codes.
 */
@RunWith(AppTestRunner.class)
public class PunchScanTest {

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
    public void scannedCodeAddsAPunchAndAMalformedCodeIsRefused() throws Throwable {
        final Application application = RuntimeEnvironment.getApplication();
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera info, the feature and the permission are all set before the scanner screen is
        // opened.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        TestApp.allowLocation();
        TestApp.awaitStartup();
        TestApp.signIn("gus@example.org", "s3cret pass");

        final CBPunchScannerActivity scanner = CouponsTestSupport.openLink("punchcard-scan", CBPunchScannerActivity.class);
        final CBCameraPreview preview = scanner.findViewById(R.id.camera_preview);
        showSurface(preview, 640, 480);
        // The fragment's camera field is read by reflection so the test can drive the shadow
        // camera directly.
        final Camera camera = ReflectionHelpers.getField(CouponsTestSupport.find(scanner, CBPunchScannerFragment.class), "mCamera");
        // Frames are built at the size the preview chose, so each NV21 buffer is width times
        // height times 3/2 bytes long.
        final Camera.Size size = preview.getCameraPreviewSize();
        // The shadow camera, like many front and fixed-focus ones, has no continuous focus.
        assertTrue(camera.getParameters().getSupportedFocusModes().contains(camera.getParameters().getFocusMode()));

        // This frame carries one punch for punchcard 500, encoded and drawn as a QR code centred
        // in a white frame.
        shadowOf(camera).invokePreviewCallback(PunchCodes.frame(PunchCodes.punches("500", "FC-PUNCH", 1), size.width, size.height));
        // The wait lasts until the dialog fragment is added; shown then idles the looper for its
        // animations.
        CouponsTestSupport.waitFor("the scan's result", () -> CouponsTestSupport.find(scanner, PunchScanResultDialogFragment.class) != null);
        final Dialog result = CouponsTestSupport.shown(scanner, PunchScanResultDialogFragment.class);
        assertEquals("Added 1 punch.", ((TextView)result.findViewById(R.id.text_message)).getText().toString());
        assertEquals(1, PunchcardsTest.punches("500"));

        // The result dialog is closed before the next frame is shown.
        result.findViewById(R.id.button_positive).performClick();
        shadowOf(camera).invokePreviewCallback(PunchCodes.frame("not a punch code", size.width, size.height));
        CouponsTestSupport.waitFor("the refusal", () -> CouponsTestSupport.find(scanner, AlertDialogFragment.class) != null);
        final Dialog refusal = CouponsTestSupport.shown(scanner, AlertDialogFragment.class);
        assertEquals(scanner.getString(R.string.KErrScanPunches), ((TextView)refusal.findViewById(R.id.text_message)).getText().toString());
        // The count is still one, because the refused code added no punch.
        assertEquals(1, PunchcardsTest.punches("500"));

        // A changed focus interval replaces the pending focus, and pausing the scanner, which
        // lets its camera go, drops it.
        preview.setCameraAutoFocusInterval(1000);
        // Half a second in, the focus set with a 1000 ms interval is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Set at 500 ms, the 2000 ms interval comes due at 2500 ms.
        preview.setCameraAutoFocusInterval(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 1500 ms nothing has focused, although the first interval was due at 1000 ms, so that
        // interval was replaced and not kept.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 2500 ms the new interval has come due and the focus is requested.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The focus callback is delivered before the pause, and then two more seconds of looper
        // time run whatever the pause left scheduled.
        getInstrumentation().callActivityOnPause(scanner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /**
     * The display gives the preview its surface, of the given size (Robolectric's holder has no
     * frame and never calls back by itself).
     */
    private static void showSurface(CBCameraPreview preview, final int width, final int height) {
        // This anonymous holder reports the given size as its frame.
        final ShadowSurfaceView.FakeSurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, width, height);
            }
        };
        // The callbacks the preview registered on the old holder are copied to the new one before
        // reflection puts it into the shadow's field, so none are lost.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            surface.addCallback(callback);
        }
        ReflectionHelpers.setField(shadowOf(preview), "fakeSurfaceHolder", surface);
        // Each callback gets created and then changed, in the order a display uses, with the given
        // size.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBX_8888, width, height);
        }
    }

}
