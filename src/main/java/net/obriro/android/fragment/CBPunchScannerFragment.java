/*
 * Runs a camera QR scanner that reads a punch card code, adds the time and location, and submits
 * the scan either through a loader when online or through the punching service queue when offline.
 * The camera follows onResume and onPause: startCamera checks the permission and opens the back
 * camera, and the preview listener then feeds frames through one reused buffer into
 * BarcodeScanner. Each decoded result is posted to the main handler and flows through
 * onBarcodeScanResult, onPunchcardScanned and publishPunchcardScan. mPunchcardScan holds the
 * current scan, and mLastScannedPunchcards stays null until its publish ends, so startCamera can
 * resubmit a scan whose publish was interrupted. Successful results build up in
 * mAllScannedPunchcards across repeated scans and are reported to the Listener.
 */
package net.obriro.android.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.PermissionChecker;
import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.CBPunchingService;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBPublishPunchcardScansLoader;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBPunchcardScan;
import net.obriro.android.api.params.CBPublishPunchcardScansParams;
import net.obriro.android.barcode.BarcodeScanner;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.PunchScanResultDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataGeo;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.widget.CBCameraPreview;
import net.obriro.android.widget.CBScannerIndicatorView;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CBPunchScannerFragment extends CBBaseFragment {

    /**
     * Callbacks for the host. The online flag is false on the offline and bad-network paths, which
     * pass null punch cards to onScanComplete.
     */
    public interface Listener {
        /**
         * Called after the user dismisses the final dialog. In the online OK case it receives
         * every punch card gathered since the fragment was created, or null if there are none.
         */
        public void onScanComplete(boolean online, CBPunchcard[] punchcards);
        /**
         * Called only when the camera permission request is denied.
         */
        public void onScanNotAllowed();
        /**
         * Called as soon as a publish outcome is known, before any dialog is dismissed. When
         * offline it gets false and null punch cards.
         */
        public void onScanPublished(boolean online, String successMessage, CBPunchcard[] punchcards);
    }

    /**
     * Vibrator pattern with no initial delay followed by 20 ms of vibration. It is played once
     * because the repeat index is -1.
     */
    private static final long[] VIBRATION_PATTERN = {0, 20};
    /**
     * Marks "no usable camera". Integer.MIN_VALUE can never be a camera index, because indices run
     * from 0 to getNumberOfCameras() - 1.
     */
    private static final int INVALID_CAMERA_ID = Integer.MIN_VALUE;
    /**
     * 60,000 ms. A last known location this old or older is not attached to a scan, and a fresh
     * fix is requested instead.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 1 * 60 * 1000;
    /**
     * 20,000 ms of uninterrupted preview without a decoded scan before the flash hint appears.
     */
    private static final int SHOW_FLASH_ON_HINT_DELAY = 20 * 1000;
    /**
     * Bundle key that carries the publish parameters from publishPunchcardScanOnline to
     * onCreateLoader.
     */
    private static final String EXTRA_PUBLISH_PUNCHCARD_SCANS_PARAMS = "PUBLISH_PUNCHCARD_SCANS_PARAMS";

    private static final String EVENT_PROPERTY_OFFLINE = "offline";
    private static final String EVENT_PROPERTY_MESSAGE = "message";
    private static final String EVENT_PROPERTY_ORGANIZATION_ID = "organization_id";
    private static final String EVENT_PROPERTY_PUNCHCARD_ID = "punchcard_id";
    private static final String EVENT_PROPERTY_COUNT = "count";
    private static final String EVENT_PROPERTY_FIRST_TIME_PUNCH = "first_time_punch";
    private static final String EVENT_PROPERTY_PUNCHES = "punches";
    private static final String EVENT_PROPERTY_VALUE_YES = "yes";
    private static final String EVENT_PROPERTY_VALUE_NO = "no";

    private Listener mListener;
    private CompoundButton mFlashToggle;
    private TextView mHintTextView;
    private CBScannerIndicatorView mScannerIndicatorView;
    /**
     * Single frame buffer handed back to the camera after every frame. It is reallocated only when
     * the needed size changes.
     */
    private byte[] mPreviewCallbackBuffer;
    private CBCameraPreview.OnPreviewListener mCameraPreviewListener;

    private Camera.PreviewCallback mPreviewCallback;
    private Camera mCamera;
    private int mCameraId;
    private CBCameraPreview mCameraPreview;
    private BarcodeScanner mBarcodeScanner;
    private Map<DecodeHintType, Object> mBarcodeScannerDecodeHints;
    private boolean mCameraPermissionRequested;

    private Vibrator mVibrator;
    /**
     * Scan being published or shown. Non-null means the scanner must not restart automatically on
     * the next preview start.
     */
    private CBPunchcardScan mPunchcardScan;
    /**
     * Null while a publish is still pending. It becomes an empty array once the scan is queued for
     * later, or holds the returned punch cards on success.
     */
    private CBPunchcard[] mLastScannedPunchcards;
    /**
     * Created lazily and never cleared. It gathers the results of every successful scan while this
     * fragment instance lives.
     */
    private Set<CBPunchcard> mAllScannedPunchcards;
    /**
     * Set to null once it has run, so the hint shows at most once per fragment instance.
     */
    private Runnable mFlashHintRunnable;

    private final CBLogger mLogger = CBLogger.getInstance();
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
    /**
     * Guarded by the lock on mLocationManager. It is non-null only while a scan is waiting for a
     * fresh location fix.
     */
    private LocationListener mPendingLocationListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only non-view state is set up here. Views and camera selection follow in onCreateView
        // and onActivityCreated.
        super.onCreate(savedInstanceState);

        // Reset on each creation, so the permission prompt is launched at most once per fragment
        // instance, however many times onResume runs.
        mCameraPermissionRequested = false;

        mCameraPreview = null;
        mCameraPreviewListener = new CBCameraPreview.OnPreviewListener() {
            @Override
            public void onPreviewStarted(CBCameraPreview preview) {
                CBPunchScannerFragment.this.onPreviewStarted();
            }

            @Override
            public void onPreviewStopped(CBCameraPreview preview) {
                CBPunchScannerFragment.this.onPreviewStopped();
            }
        };

        mPreviewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                CBPunchScannerFragment.this.onPreviewFrame(data);
            }
        };

        mCameraId = INVALID_CAMERA_ID;
        mCamera = null;

        mBarcodeScanner = new BarcodeScanner();
        mBarcodeScanner.setListener(new BarcodeScanner.Listener() {
            @Override
            public void onBarcodeScanResult(final Result result) {
                // The result is reposted to the main handler, so all handling of it, including
                // view and field updates, runs on that handler's thread.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        CBPunchScannerFragment.this.onBarcodeScanResult(result);
                    }
                });
            }
        });

        // QR_CODE is the only format allowed. onBarcodeScanResult also drops any result in another
        // format.
        Collection<BarcodeFormat> barcodeFormats = new ArrayList<BarcodeFormat>();
        barcodeFormats.add(BarcodeFormat.QR_CODE);
        mBarcodeScannerDecodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        mBarcodeScannerDecodeHints.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats);

        mFlashHintRunnable = new Runnable() {
            @Override
            public void run() {
                mFlashHintRunnable = null;

                // The hint is shown only if nothing has been decoded since the preview started. A
                // scan stored in the meantime suppresses it.
                if (mPunchcardScan == null) {
                    String msg = getString(R.string.KScanFailedFlashOnHint);
                    mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCAN_FAILURE)
                                            .setUnstructuredData(new CBUnstructuredEventData()
                                                                 .put(EVENT_PROPERTY_MESSAGE, msg)
                                                                 .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                            getWorkerHandler());
                    showAlertDialog(msg);
                }
            }
        };

        mPendingLocationListener = null;

        // May be null, and may lack a vibrator. onPunchcardScanned checks both before vibrating.
        mVibrator = (Vibrator)CBApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        mPunchcardScan = null;
        mLastScannedPunchcards = null;

        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_punch_scanner, container, false);
        // The preview listener must be attached before the camera starts, because onPreviewStarted
        // is what installs the frame callback and starts the scanner.
        mCameraPreview = (CBCameraPreview)view.findViewById(R.id.camera_preview);
        mCameraPreview.setOnPreviewListener(mCameraPreviewListener);

        mHintTextView = (TextView)view.findViewById(R.id.text_hint);
        mScannerIndicatorView = (CBScannerIndicatorView)view.findViewById(R.id.view_indicator);

        mFlashToggle = (CompoundButton)view.findViewById(R.id.toggle_flash);
        // Hidden by default. onActivityCreated shows the toggle only when the device reports both
        // camera and flash features.
        mFlashToggle.setVisibility(View.GONE);
        mFlashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CBPunchScannerFragment.this.onFlashButtonCheckedChanged(isChecked);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Camera selection happens here rather than in onResume, so it is done once per activity
        // creation before startCamera first runs.
        PackageManager pm = getActivity().getPackageManager();
        boolean deviceHasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean deviceHasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        mCameraId = INVALID_CAMERA_ID;

        if (deviceHasCamera) {
            int numCameras = Camera.getNumberOfCameras();
            // Picks the first back-facing camera. A device with only front cameras keeps
            // INVALID_CAMERA_ID and gets the error below.
            for (int i = 0; i < numCameras; ++i) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraId = i;
                    break;
                }
            }

            if (deviceHasFlash) {
                mFlashToggle.setVisibility(View.VISIBLE);
            }
        }

        // With no usable camera, prepareCamera later leaves mCamera null, so the preview never
        // starts and only this alert is shown.
        if (mCameraId == INVALID_CAMERA_ID) {
            String msg = getString(R.string.KErrNoCameraDetected);
            mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCAN_FAILURE)
                                    .setUnstructuredData(new CBUnstructuredEventData()
                                                         .put(EVENT_PROPERTY_MESSAGE, msg)
                                                         .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                    getWorkerHandler());
            showAlertDialog(msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCamera returns early if the camera is already open, so an extra resume does not
        // open it twice.
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a pending location wait under the same lock the listener uses. A fix that
        // arrives after this finds the field changed and does not publish.
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }

        // The camera is released on every pause so other apps can open it. onResume reopens it.
        stopCamera();
    }

    /**
     * Registered at field initialization, because androidx requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<String> mPermissionsRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                                                                                         new ActivityResultCallback<Boolean>() {
        @Override
        public final void onActivityResult(final Boolean result) {
            onCameraPermissionResult(result);
        }
    });

    private final void onCameraPermissionResult(final boolean granted) {
        if (granted) {
            // Tries the whole start sequence again. This time the permission check passes and the
            // camera opens.
            startCamera();
        } else {
            String msg = getString(R.string.KErrCameraAccessDenied);
            mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCAN_FAILURE)
                                    .setUnstructuredData(new CBUnstructuredEventData()
                                                         .put(EVENT_PROPERTY_MESSAGE, msg)
                                                         .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                    getWorkerHandler());
            // Nothing else retries after a denial. The host decides what to do through
            // onScanNotAllowed.
            if (mListener != null) {
                mListener.onScanNotAllowed();
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only the publish loader is built here. Its parameters come from the bundle that
        // publishPunchcardScanOnline filled.
        if (id == CBPublishPunchcardScansLoader.LOADER_ID) {
            CBPublishPunchcardScansParams params = (CBPublishPunchcardScansParams)args.getParcelable(EXTRA_PUBLISH_PUNCHCARD_SCANS_PARAMS);
            return new CBPublishPunchcardScansLoader(getActivity(), params);
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        int id = loader.getId();
        // Destroying the loader means the next initLoader call with the same ID builds a new
        // loader with new arguments. Otherwise LoaderManager would reuse the old loader and its
        // old result.
        getLoaderManager().destroyLoader(id);

        if (id == CBPublishPunchcardScansLoader.LOADER_ID) {
            // Handling is posted rather than run directly, so the dialogs and fragment
            // transactions it starts happen after the loader callback has returned.
            getMainHandler().post(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    CBPunchScannerFragment.this.onPublishPunchcardScanFinished((CBApiLoadResult<Punchcard[]>)data);
                }
            });
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        int id = loader.getId();
        getLoaderManager().destroyLoader(id);
    }

    @SuppressWarnings("deprecation")
    private final void onPreviewStarted() {
        // The buffer is sized from the preview format's bits per pixel. For example, a 640x480
        // NV21 preview at 12 bits gives 1.5 bytes per pixel, so 640 * 480 * 1.5 = 460,800 bytes.
        Camera.Size previewSize = mCameraPreview.getCameraPreviewSize();
        float bpp = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8f;
        int bufferSize = (int)(previewSize.width * previewSize.height * bpp);
        if ((mPreviewCallbackBuffer == null) || (mPreviewCallbackBuffer.length != bufferSize)) {
            mPreviewCallbackBuffer = new byte[bufferSize];
        }
        // The callback uses a buffer, so only the queued buffer is filled. Frames arriving while
        // it is in use are dropped, and onPreviewFrame queues it again.
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        mCamera.addCallbackBuffer(mPreviewCallbackBuffer);

        // After a scan has been decoded, restarting the preview (for example on resume) does not
        // restart decoding or the hint timer. The result dialogs restart the scanner instead.
        if (mPunchcardScan == null) {
            mBarcodeScanner.start(mBarcodeScannerDecodeHints);
            if (mFlashHintRunnable != null) {
                getMainHandler().postDelayed(mFlashHintRunnable, SHOW_FLASH_ON_HINT_DELAY);
            }
        }

        Camera.Parameters camParams = mCamera.getParameters();
        // Syncs the toggle with the camera's actual flash mode. The comparison copes with
        // getFlashMode returning null on cameras without flash. Changing the toggle fires
        // onFlashButtonCheckedChanged, which writes the same mode back.
        mFlashToggle.setChecked(SafeComparator.STRING.compare(camParams.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH) == 0);
    }

    @SuppressWarnings("deprecation")
    private final void onPreviewStopped() {
        // The frame callback is removed first, so no frame reaches the scanner after it stops.
        // Removing the pending hint then restarts the 20 s count on the next preview.
        mCamera.setPreviewCallbackWithBuffer(null);
        mBarcodeScanner.stop();
        if (mFlashHintRunnable != null) {
            getMainHandler().removeCallbacks(mFlashHintRunnable);
        }
    }

    @SuppressWarnings("deprecation")
    private final void onPreviewFrame(byte[] data) {
        // Frames that arrive while the scanner is busy or stopped are skipped, not queued.
        if (mBarcodeScanner.getState() == BarcodeScanner.State.READY) {
            Camera.Size previewSize = mCameraPreview.getCameraPreviewSize();
            mBarcodeScanner.scan(data, previewSize.width, previewSize.height);
        }
        // The buffer must be queued again after every frame, or the camera has nowhere to write
        // and preview callbacks stop.
        mCamera.addCallbackBuffer(mPreviewCallbackBuffer);
    }

    @SuppressWarnings("deprecation")
    private final void startCamera() {
        // The camera is already open, so the pending-publish retry at the end is also skipped in
        // this case.
        if (mCamera != null)
            return;

        // Runtime permissions exist only from API 23. Older devices get the camera permission at
        // install time.
        if (Build.VERSION.SDK_INT >= 23 &&
            PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (mCameraPermissionRequested == false) {
                mCameraPermissionRequested = true;
                mPermissionsRequestLauncher.launch(Manifest.permission.CAMERA);
            }
            // Returns whether or not a request was launched. Once a request has been made, only
            // onCameraPermissionResult calls startCamera again.
            return;
        }

        // Leaves mCamera null if no camera was chosen or opening it failed. The preview block
        // below is then skipped.
        prepareCamera();

        if (mCamera != null) {
            try {
                mCameraPreview.setCamera(mCameraId, mCamera);
                mCameraPreview.startPreview();
            } catch (IOException e) {
                String msg = getString(R.string.KErrOpeningCamera);
                mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCAN_FAILURE)
                                        .setUnstructuredData(new CBUnstructuredEventData()
                                                             .put(EVENT_PROPERTY_MESSAGE, msg)
                                                             .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                        getWorkerHandler());
                showAlertDialog(msg);
            }
        }

        // A stored scan with no result means the publish never finished, for example because a
        // pause cancelled the location wait. It is submitted again.
        if ((mPunchcardScan != null) && (mLastScannedPunchcards == null)) {
            // Scanned a barcode, but the upload was interrupted. Try again.
            publishPunchcardScan(mPunchcardScan);
        }
    }

    @SuppressWarnings("deprecation")
    private final void stopCamera() {
        // The preview is detached before release. An IOException here is ignored because
        // releaseCamera runs regardless.
        if (mCamera != null) {
            try {
                mCameraPreview.stopPreview();
                mCameraPreview.setCamera(INVALID_CAMERA_ID, null);
            } catch (IOException e) {
                // Ignore.
            }
        }
        releaseCamera();
    }

    @SuppressWarnings("deprecation")
    private final void prepareCamera() {
        // Cleared first so that a failed open leaves mCamera null, which startCamera relies on.
        mCamera = null;
        if (mCameraId == INVALID_CAMERA_ID)
            return;

        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened. The alert is
            // then the only feedback, and no failure event is logged on this path.
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            // The camera may be in use.
            showAlertDialog(getString(R.string.KErrOpeningCamera));
        }
    }

    private final void releaseCamera() {
        if (mCamera == null)
            return;
        mCamera.release();
        mCamera = null;
    }

    @SuppressWarnings("deprecation")
    private final void onFlashButtonCheckedChanged(boolean checked) {
        // Taps before the camera opens only change the toggle. onPreviewStarted later sets it back
        // to the camera's real mode.
        if (mCamera != null) {
            Camera.Parameters camParams = mCamera.getParameters();
            camParams.setFlashMode(checked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(camParams);
        }
    }

    private final void onBarcodeScanResult(Result result) {
        // Ignores null results and any format other than QR_CODE, and leaves the scanner running.
        if ((result == null) || (result.getBarcodeFormat() != BarcodeFormat.QR_CODE))
            return;

        // Stopped before decoding, so no second result arrives while this scan is being handled.
        mBarcodeScanner.stop();

        CBPunchcardScan punchcardScan = null;
        try {
            punchcardScan = CBPunchingService.decodePunchcardScan(result.getText());
        } catch (Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        if (punchcardScan != null) {
            long ts = System.currentTimeMillis();
            // Whole hours, truncated toward zero by integer division. UTC+5:30 gives 19,800,000 /
            // 3,600,000 = 5, and UTC-3:30 gives -3.
            int offset = (TimeZone.getDefault().getOffset(ts) / (60 * 60 * 1000));
            punchcardScan.setTimestamp(ts);
            punchcardScan.setTimezoneOffset(offset);

            onPunchcardScanned(punchcardScan);
        } else {
            String msg = getString(R.string.KErrScanPunches);
            mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCAN_FAILURE)
                                    .setUnstructuredData(new CBUnstructuredEventData()
                                                         .put(EVENT_PROPERTY_MESSAGE, msg)
                                                         .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                    getWorkerHandler());
            // Scanning resumes only after the user dismisses the error.
            showAlertDialog(msg, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mBarcodeScanner.start(mBarcodeScannerDecodeHints);
                }
            });
        }
    }

    private final void onPunchcardScanned(final CBPunchcardScan punchcardScan) {
        PunchcardPunch[] punches = punchcardScan.getPunchcardPunches();
        // The scanned event is logged only when the scan carries punches. Vibration and publishing
        // still happen for a scan with none.
        if (ArrayUtil.length(punches) > 0) {
            String organizationId = null;
            boolean firstTimePunch = false;
            JSONArray punchCardsJSON = null;

            for (PunchcardPunch punch : punches) {
                // First-time punches are reported as a flag plus an organization ID. If several
                // are present, the last one's ID is kept.
                if (punch.isFirstTime()) {
                    organizationId = punch.getOrganizationId();
                    firstTimePunch = true;
                } else {
                    if (punchCardsJSON == null) {
                        punchCardsJSON = new JSONArray();
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(EVENT_PROPERTY_PUNCHCARD_ID, punch.getPunchcardId());
                        // Counts are stored as strings in the event JSON.
                        jsonObject.put(EVENT_PROPERTY_COUNT, String.valueOf(punch.getCount()));
                        punchCardsJSON.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            }

            CBUnstructuredEventData unstructuredEventData = new CBUnstructuredEventData();
            unstructuredEventData.put(EVENT_PROPERTY_FIRST_TIME_PUNCH, firstTimePunch ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
            if (firstTimePunch) {
                unstructuredEventData.put(EVENT_PROPERTY_ORGANIZATION_ID, organizationId);
            }

            // The punches array is added only if at least one punch was not first-time.
            if ((punchCardsJSON != null) && (punchCardsJSON.length() > 0)) {
                unstructuredEventData.put(EVENT_PROPERTY_PUNCHES, punchCardsJSON);
            }

            unstructuredEventData.put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES);

            mLogger.logWithLocation(new CBEvent(EventType.PUNCHCARD_SCANNED)
                                    .setGeoData(new CBEventDataGeo()
                                                .setLatitude(punchcardScan.getLatitude())
                                                .setLongitude(punchcardScan.getLongitude())
                                                .setAccuracy(punchcardScan.getAccuracy()))
                                    .setUnstructuredData(unstructuredEventData),
                                    getWorkerHandler());
        }

        if ((mVibrator != null) && (mVibrator.hasVibrator())) {
            mVibrator.vibrate(VIBRATION_PATTERN, -1);
        }

        // Stored before publishing, so startCamera can resubmit it if the publish is interrupted.
        mPunchcardScan = punchcardScan;
        publishPunchcardScan(mPunchcardScan);
    }

    private final void publishPunchcardScan(final CBPunchcardScan punchcardScan) {
        // The same key, CBPunchcardScan.class.hashCode(), is used by both hide calls, which pairs
        // them with this show.
        showIndeterminateProgress(CBPunchcardScan.class.hashCode());
        // Reset on every attempt, including the re-entry from a location fix, so the scan counts
        // as unpublished until an outcome is reached.
        mLastScannedPunchcards = null;

        // A scan without a position gets the last known location, or waits for a fresh one if that is missing or too old.
        if (Double.isNaN(punchcardScan.getLatitude()) || Double.isNaN(punchcardScan.getLongitude())) {
            Location lastKnownLocation = mLocationManager.getLastLocation();
            if ((lastKnownLocation == null) || (GeoUtils.getLocationAgeMs(lastKnownLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS)) {
                // The listener is created and stored under the lock, so onPause or a newer attempt
                // can cancel it before it fires.
                synchronized (mLocationManager) {
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                // Acts only if it is still the current pending listener. A
                                // listener cancelled by onPause, or replaced by a newer attempt,
                                // stops updates and does nothing else.
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    punchcardScan.setLatitude(location.getLatitude());
                                    punchcardScan.setLongitude(location.getLongitude());
                                    punchcardScan.setAccuracy(location.getAccuracy());
                                    // Re-enters with coordinates set, so the NaN check fails this
                                    // time and the scan goes on to publish.
                                    publishPunchcardScan(punchcardScan);
                                }
                            }
                        }
                    };

                    // Asks for a single high-accuracy fix with no interval or displacement limits,
                    // since only one reading is needed.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(0);
                    locationRequest.setFastestInterval(0);
                    locationRequest.setSmallestDisplacement(0);
                    locationRequest.setNumUpdates(1);

                    // 2,000 ms, passed as a timeout to GeoUtils.tryUpdateLocation.
                    long timeout = 2 * 1000;
                    GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, timeout, Float.POSITIVE_INFINITY, true, true);
                }
                // Publishing is put off until the listener receives a fix. The progress indicator
                // stays shown meanwhile.
                return;
            } else {
                // A last location younger than 60 s is used directly, with no wait.
                punchcardScan.setLatitude(lastKnownLocation.getLatitude());
                punchcardScan.setLongitude(lastKnownLocation.getLongitude());
                punchcardScan.setAccuracy(lastKnownLocation.getAccuracy());
            }
        }

        // The mode is read at publish time, so a scan taken online and published after going
        // offline is queued.
        if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
            publishPunchcardScanOnline(punchcardScan);
        } else {
            publishPunchcardScanOffline(punchcardScan);
        }
    }

    private final void publishPunchcardScanOnline(final CBPunchcardScan punchcardScan) {
        CBPublishPunchcardScansParams params = new CBPublishPunchcardScansParams();
        // The loader's params take an array of scans. Here it always holds just this one.
        params.setPunchcardScans(new PunchcardScan[]{punchcardScan});

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PUBLISH_PUNCHCARD_SCANS_PARAMS, params);

        // Safe to reuse the ID because onLoadFinished destroys the previous loader. The result
        // comes back through onLoadFinished.
        getLoaderManager().initLoader(CBPublishPunchcardScansLoader.LOADER_ID, args, CBPunchScannerFragment.this);
    }

    private final void publishPunchcardScanOffline(final CBPunchcardScan punchcardScan) {
        // Handed to the punching service to publish later. The empty array marks the publish as
        // finished, so startCamera will not resubmit it.
        CBPunchingService.getInstance().publishPunchcardScan(punchcardScan);
        mLastScannedPunchcards = new CBPunchcard[0];
        hideIndeterminateProgress(CBPunchcardScan.class.hashCode());

        String msg = getString(R.string.KPunchcardScanPendingOffline);
        // The listener hears of the queued scan at once, and hears of completion only after the
        // dialog is dismissed.
        if (mListener != null) {
            mListener.onScanPublished(false, msg, null);
        }

        showAlertDialog(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onScanComplete(false, null);
                }
            }
        });
    }

    private final void onPublishPunchcardScanFinished(final CBApiLoadResult<Punchcard[]> result) {
        hideIndeterminateProgress(CBPunchcardScan.class.hashCode());

        HttpResponse response = result.getResult();
        // Three outcomes. HTTP 200 is success. A load error queues the scan like the offline path.
        // Any other response counts as a rejection, and the scan is dropped.
        if ((response != null) && (response.getCode() == 200)) {
            onPunchcardScanPublished(response.getMessage(), (Punchcard[])response.getObject());
        } else if (result.getError() != null) {
            // Queued the same way as offline. The empty array then stops startCamera from retrying
            // the publish.
            CBPunchingService.getInstance().publishPunchcardScan(mPunchcardScan);
            mLastScannedPunchcards = new CBPunchcard[0];
            showAlertDialog(getString(R.string.KPunchcardScanPendingBadNetwork), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mListener != null) {
                        mListener.onScanComplete(false, null);
                    }
                }
            });
        } else {
            String errorMsg = null;
            byte[] data = (response != null) ? response.getData() : null;
            // The body is decoded with the platform default charset. An empty or missing body
            // leaves the message null.
            String errorJSON = ((data != null) && (data.length > 0)) ? new String(data) : null;
            try {
                JSONObject jsonObject = (errorJSON != null) ? new JSONObject(errorJSON) : null;
                ResponseError responseError = (jsonObject != null) ? new ResponseError(jsonObject) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;
                // Only the first error's message is shown. Any parse failure falls back to the
                // generic save-error string.
                errorMsg = ((errors != null) && (errors.length > 0)) ? errors[0].getMessage() : null;
            } catch (Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // The toast is shown only while the fragment is visible. The reset below runs either
            // way.
            if (isVisible()) {
                Toast.makeText(getActivity(), (errorMsg != null) ? errorMsg : getString(R.string.KErrSavePunches), Toast.LENGTH_LONG).show();
            }

            // Clearing the scan means startCamera will not retry it, and decoding resumes at once.
            mPunchcardScan = null;
            mBarcodeScanner.start(mBarcodeScannerDecodeHints);
        }
    }

    private final void onPunchcardScanPublished(String message, final Punchcard[] punchcards) {
        // An empty or null result array leaves both mLastScannedPunchcards and
        // mAllScannedPunchcards unchanged.
        if (ArrayUtil.length(punchcards) > 0) {
            if (mAllScannedPunchcards == null) {
                mAllScannedPunchcards = new HashSet<CBPunchcard>();
            }
            mLastScannedPunchcards = new CBPunchcard[punchcards.length];
            for (int p = 0; p < punchcards.length; ++p) {
                CBPunchcard punchcard = new CBPunchcard(punchcards[p]);
                mLastScannedPunchcards[p] = punchcard;

                // Check if this punchcard was already added to the list.
                // If it was, get its added punches, add it to this punchcard, and remove it from the set.
                // Then put it back in.
                if (mAllScannedPunchcards.contains(punchcard)) {
                    // HashSet.add keeps an existing equal element, so the old entry has to be
                    // removed for the new one, with its merged count, to be stored. For example,
                    // an earlier 2 punches added plus 1 now gives 3.
                    for (Iterator<CBPunchcard> itr = mAllScannedPunchcards.iterator(); itr.hasNext(); ) {
                        CBPunchcard punchcard2 = itr.next();
                        if (punchcard2.equals(punchcard)) {
                            punchcard.setPunchesAdded(punchcard.getPunchesAdded() + punchcard2.getPunchesAdded());
                            itr.remove();
                            break;
                        }
                    }
                }
                mAllScannedPunchcards.add(punchcard);
            }
        }

        if (mListener != null) {
            // On an empty result this passes whatever mLastScannedPunchcards already held, which
            // publishPunchcardScan set to null.
            mListener.onScanPublished(true, message, mLastScannedPunchcards);
        }

        final PunchScanResultDialogFragment dialogFragment = new PunchScanResultDialogFragment();
        PunchScanResultDialogFragment.OnPunchcardItemClickListener itemClickListener = new PunchScanResultDialogFragment.OnPunchcardItemClickListener() {
            @Override
            public void onPunchcardItemClick(Punchcard punchcard, View itemView, int position) {
                CBPunchScannerFragment.this.onScannedPunchcardResultItemClicked(punchcard);
            }
        };
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragment.dismiss();
                // Scan again clears the current scan and result, shows the scanning views again
                // and restarts decoding.
                if (view.getId() == R.id.button_positive) {
                    mLogger.logWithLocation(new CBEvent(EventType.SCAN_PUNCHCARD_FROM_SCAN_AGAIN)
                                            .setUnstructuredData(new CBUnstructuredEventData()
                                                                 .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
                                            getWorkerHandler());
                    mPunchcardScan = null;
                    mLastScannedPunchcards = null;
                    mHintTextView.setVisibility(View.VISIBLE);
                    mScannerIndicatorView.setVisibility(View.VISIBLE);
                    mBarcodeScanner.start(mBarcodeScannerDecodeHints);
                } else if (view.getId() == R.id.button_neutral) {
                    // With OK, the scanner and hint are restored only when this scan returned no
                    // punch cards. The host then gets the gathered set, or null if it is empty.
                    if (ArrayUtil.length(punchcards) == 0) {
                        mHintTextView.setVisibility(View.VISIBLE);
                        mScannerIndicatorView.setVisibility(View.VISIBLE);
                        mBarcodeScanner.start(mBarcodeScannerDecodeHints);
                    }
                    if (mListener != null) {
                        mListener.onScanComplete(true, ((mAllScannedPunchcards != null) && (mAllScannedPunchcards.size() > 0)) ? mAllScannedPunchcards.toArray(new CBPunchcard[mAllScannedPunchcards.size()]) : null);
                    }
                }
            }
        };

        dialogFragment.setMessage(message);
        dialogFragment.setPunchcards(punchcards);
        dialogFragment.setOnPunchcardItemClickListener(itemClickListener);
        dialogFragment.setPositiveButton(getString(R.string.KScanAgain), buttonClickListener);
        dialogFragment.setNeutralButton(getString(R.string.KOk), buttonClickListener);
        // Not cancelable, so the user must press one of the two buttons. They are the only paths
        // that restart the scanner or report completion here.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), null);

        // The scanning hint and indicator stay hidden until a dialog button brings them back.
        mHintTextView.setVisibility(View.GONE);
        mScannerIndicatorView.setVisibility(View.GONE);
    }

    private final void onScannedPunchcardResultItemClicked(Punchcard punchcard) {
    }

    private final void showAlertDialog(String message) {
        showAlertDialog(message, null);
    }

    /**
     * The optional listener runs when the dialog is dismissed. Callers use it to restart the
     * scanner or to report completion.
     */
    private final void showAlertDialog(String message, DialogInterface.OnDismissListener listener) {
        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button only dismisses the dialog. Any follow-up action comes from the
                // dismiss listener.
                dialogFragment.dismiss();
            }
        };

        dialogFragment.setTitle(null);
        dialogFragment.setMessage(message);
        dialogFragment.setPositiveButton(getString(R.string.KOk), buttonClickListener);
        dialogFragment.setOnDismissListener(listener);
        dialogFragment.show(getFragmentManager(), null);
    }
}
