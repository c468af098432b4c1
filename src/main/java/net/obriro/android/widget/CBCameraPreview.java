package net.obriro.android.widget;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

import net.obriro.android.util.CameraUtils;

/**
 * This class is responsible for maintaining a {@link Camera} preview stream. It handles the capture
 * surface and lifecycle as well as configuration of the camera settings.
 */
public class CBCameraPreview extends SurfaceView
{
    // ------------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------------

    private static final String LOG_TAG = "CBCameraPreview";

    /**
     * Zero disables auto focus; requestCameraAutoFocus only schedules a focus when the interval is
     * above zero.
     */
    private static final int CAMERA_AUTO_FOCUS_INTERVAL = 0;


    // ------------------------------------------------------------------------------------------
    // Enumerations
    // ------------------------------------------------------------------------------------------

    /**
     * This private enumeration defines the capture state set by the calling client.
     */
    private enum PreviewState
    {
        STARTED,
        STOPPED
    }

    /**
     * This private enumeration defines the current state of the surface view and its ability to
     * display a preview.
     */
    private enum SurfaceState
    {
        // Surface not available
        DESTROYED,

        // Surface created, but properties undefined
        CREATED,

        // Surface set up, ready for display
        INITIALIZED
    }


    // ------------------------------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------------------------------

    /**
     * Listener for handling capture events.
     */
    public interface OnPreviewListener
    {
        /**
         * Preview has started.
         *
         * @param preview The preview display.
         */
        void onPreviewStarted(CBCameraPreview preview);

        /**
         * Preview has stopped.
         *
         * @param preview The preview display.
         */
        void onPreviewStopped(CBCameraPreview preview);
    }


    // ------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------

    // State
    private PreviewState mPreviewState = PreviewState.STOPPED;
    /**
     * The preview only starts once this reaches INITIALIZED, which happens on the first
     * surfaceChanged after surfaceCreated.
     */
    private SurfaceState mSurfaceState = SurfaceState.DESTROYED;

    // Camera
    private int mCameraId = Integer.MIN_VALUE;
    private Camera mCamera = null;
    /**
     * Null until setupCamera runs, and reset to null whenever the camera is replaced.
     */
    private Camera.Size mCameraPreviewSize = null;
    private int mCameraAutoFocusInterval = CAMERA_AUTO_FOCUS_INTERVAL;
    /**
     * Degrees passed to Camera.setDisplayOrientation: always 0, 90, 180 or 270.
     */
    private int mCameraDisplayOrientation = 0;

    // Listeners
    private OnPreviewListener mOnPreviewListener = null;

    // Internals
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback()
    {
        // These callbacks forward to the protected methods so that subclasses can override the
        // surface handling.
        @Override
        public final void surfaceCreated(SurfaceHolder holder)
        {
            onSurfaceCreated(holder);
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder)
        {
            onSurfaceDestroyed(holder);
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public final void onAutoFocus(boolean success, Camera camera)
        {
            // Each completed focus schedules the next one, so focusing repeats while the interval
            // is above zero. The success flag is ignored.
            CBCameraPreview.this.onAutoFocus();
        }
    };

    private final Runnable mAutoFocusRunnable = new Runnable()
    {
        // This runs on the UI thread after the delay and reads mCamera at that moment, not the
        // camera present when the focus was scheduled.
        public void run()
        {
            // Focus the image
            mCamera.autoFocus(mAutoFocusCallback);
        }
    };


    // ------------------------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------------------------

    /**
     * The surface has been initialized and the preview can safely be initialized.
     *
     * @param holder holder that gained a surface.
     */
    protected void onSurfaceCreated(SurfaceHolder holder)
    {
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

        // Update state
        mSurfaceState = SurfaceState.CREATED;
    }

    /**
     * The surface has been updated to reflect changes via a call to requestLayout(). We can now
     * safely set the view size, format, and display the preview.
     *
     * @param holder holder whose surface has changed.
     * @param format new value of the surface's format.
     * @param width  new surface width in pixels.
     * @param height new surface height in pixels.
     */
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Only the first change after creation starts the preview. Later size changes do not rerun
        // setupCamera, so the preview size keeps the first surface dimensions.
        if (mSurfaceState == SurfaceState.CREATED)
        {
            // Update state
            mSurfaceState = SurfaceState.INITIALIZED;

            // Start preview
            if (mPreviewState == PreviewState.STARTED)
            {
                try
                {
                    // This runs only when startPreview was called before the surface was ready. It
                    // is the deferred start.
                    startPreviewInternal();
                }
                catch (IOException e)
                {
                    // The SurfaceHolder callback signature cannot throw IOException, so the
                    // failure is only logged.
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The surface has been destroyed and we no longer support preview.
     *
     * @param holder holder whose surface is being destroyed.
     */
    protected void onSurfaceDestroyed(SurfaceHolder holder)
    {
        // Update state
        mSurfaceState = SurfaceState.DESTROYED;

        // Stop preview
        try
        {
            // mPreviewState stays STARTED, so the preview restarts when a new surface is
            // initialized.
            stopPreviewInternal();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Called when an auto focus completes; schedules the next one.
     */
    protected void onAutoFocus()
    {
        // Request that the camera focus again
        requestCameraAutoFocus();
    }


    // ------------------------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of this camera preview.
     *
     * @param context The context in which this instance resides.
     */
    public CBCameraPreview(Context context)
    {
        this(context, null, 0);
    }

    /**
     * Creates a new instance of this camera preview.
     *
     * @param context The context in which this instance resides.
     * @param attrs   Attributes set for this instance.
     */
    public CBCameraPreview(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance of this camera preview.
     *
     * @param context      The context in which this instance resides.
     * @param attrs        Attributes set for this instance.
     * @param defStyleAttr Default style attribute resource.
     */
    public CBCameraPreview(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Listen for surface events
        getHolder().addCallback(mSurfaceCallback);
    }

    /**
     * Sets the listener that receives notification of preview state changes.
     *
     * @param listener The listener to be notified.
     */
    public final synchronized void setOnPreviewListener(OnPreviewListener listener)
    {
        mOnPreviewListener = listener;
    }

    /**
     * Gets the camera used for this preview.
     *
     * @return The associated {@link Camera} instance or null if none.
     */
    protected final synchronized Camera getCamera()
    {
        return mCamera;
    }

    /**
     * Sets the camera to use for this preview.
     *
     * @param cameraId ID of the {@link Camera} entry being set.
     * @param camera The associated {@link Camera} instance or null if none.
     * @throws IOException If the preview fails to initialize.
     */
    public synchronized void setCamera(int cameraId, Camera camera) throws IOException
    {
        // Check if camera is unchanged
        if (mCamera == camera)
        {
            // The same instance, including null replacing null, keeps the running preview and its
            // computed size and orientation.
            return;
        }

        // Stop preview while modifying camera
        if (mCamera != null && mPreviewState == PreviewState.STARTED)
        {
                // The old camera is stopped before the swap, so the listener gets onPreviewStopped
                // for it.
                stopPreviewInternal();
        }

        // Update state
        mCameraId = cameraId;
        mCamera = camera;

        // Reset state
        mCameraPreviewSize = null;
        // Both values are recomputed by setupCamera for the new camera on its next start.
        mCameraDisplayOrientation = 0;

        // Start preview with new camera
        if (mCamera != null && mPreviewState == PreviewState.STARTED)
        {
            // This still waits for an initialized surface; startPreviewInternal returns early
            // without one.
            startPreviewInternal();
        }
    }

    /**
     * Gets the camera preview size currently in use.
     *
     * @return The preview stream size or null if none has been defined.
     */
    public final Camera.Size getCameraPreviewSize() {
        // Not synchronized. It is null before the first start with a camera and after each
        // setCamera.
        return mCameraPreviewSize;
    }

    /**
     * Clockwise degrees applied to the preview: 0, 90, 180 or 270, or 0 before setupCamera.
     */
    public final int getCameraDisplayOrientation()
    {
        return mCameraDisplayOrientation;
    }

    /**
     * Initializes the camera to prepare for preview. This sets the display orientation, the
     * preview size, the preview format and the focus mode.
     */
    protected void setupCamera()
    {
        // setupCamera needs both mCamera and an mCameraId that describes the same camera, as set
        // together by setCamera.
        if (mCamera == null)
        {
            return;
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        // Convert the display rotation to degrees.
        int degrees = 0;
        // An unrecognised rotation value leaves degrees at 0.
        switch (displayRotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, cameraInfo);
        // Worked example: a front camera at 270 with display rotation 90 gives (270 + 90) % 360 =
        // 0, then (360 - 0) % 360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Compensate for the mirror image that a front-facing camera produces.
            mCameraDisplayOrientation = (cameraInfo.orientation + degrees) % 360;
            // The second modulo maps 360 back to 0.
            mCameraDisplayOrientation = (360 - mCameraDisplayOrientation) % 360;
        }
        else
        {
            // Adding 360 keeps the value non-negative, because Java's % keeps the sign of the
            // dividend. A back camera at 90 with rotation 270 gives (90 - 270 + 360) % 360 = 180.
            mCameraDisplayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // Update the preview rotation.
        mCamera.setDisplayOrientation(mCameraDisplayOrientation);

        // Get the surface dimensions.
        SurfaceHolder holder = getHolder();
        int width = holder.getSurfaceFrame().width();
        int height = holder.getSurfaceFrame().height();
        // When the preview is rotated a quarter turn, the surface is measured in the camera's
        // frame. For example, a 1080x1920 surface is searched as 1920x1080.
        if (mCameraDisplayOrientation % 180 != 0)
        {
            // Orientation is 90 or 270, so reverse dimensions.
            int temp = width;
            width = height;
            height = temp;
        }

        // Find an optimal preview size for these surface dimensions.
        mCameraPreviewSize = CameraUtils.getOptimalPreviewSizeForAspectRatio(mCamera, width, height, .1);
        // The aspect-ratio search, called with a 0.1 tolerance, may find nothing. The fallback is
        // given the larger dimension and whether width is that larger side.
        if (mCameraPreviewSize == null)
        {
            // Widen the search for a big enough preview size.
            mCameraPreviewSize = CameraUtils.getOptimalPreviewSizeForDimension(mCamera, width > height ? width : height, width > height);
        }

        // Configure the camera parameters.
        Camera.Parameters parameters = mCamera.getParameters();
        // This relies on one of the two lookups having returned a size.
        parameters.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
        // NV21 is the layout of the byte arrays that onPreviewFrame receives.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(parameters);
    }

    /**
     * Gets the camera auto focus interval. The default value is '0' (disabled).
     *
     * @return The auto focus interval in milliseconds or zero disabled.
     */
    public final int getCameraAutoFocusInterval()
    {
        return mCameraAutoFocusInterval;
    }

    /**
     * Sets the auto focus interval. A new focus is scheduled after each completed focus.
     *
     * @param interval Interval in milliseconds, or '0' to disable.
     */
    public final void setCameraAutoFocusInterval(int interval)
    {
        // Update state
        mCameraAutoFocusInterval = interval;

        // Restart focus sequence
        requestCameraAutoFocus();
    }

    /**
     * Cancels any pending auto focus and, if an interval is set, schedules the next one.
     */
    private final void requestCameraAutoFocus()
    {
        // Without a running preview this does nothing. A new interval takes effect on the next
        // startPreviewInternal, which calls this again.
        if (mCamera != null && mPreviewState == PreviewState.STARTED && mSurfaceState == SurfaceState.INITIALIZED)
        {
            // Cancel any pending focus
            removeCallbacks(mAutoFocusRunnable);
            mCamera.cancelAutoFocus();

            // A negative or zero interval cancels the current focus without scheduling another
            // one.
            if (mCameraAutoFocusInterval > 0)
            {
                // Schedule next focus event
                postDelayed(mAutoFocusRunnable, mCameraAutoFocusInterval);
            }
        }
    }

    /**
     * Starts the preview stream.
     *
     * @throws IOException If the preview fails to initialize.
     */
    public synchronized void startPreview() throws IOException
    {
        // Check if already started
        if (mPreviewState == PreviewState.STARTED)
        {
            // A repeated start is ignored and does not notify the listener a second time.
            return;
        }

        // Update state
        mPreviewState = PreviewState.STARTED;

        // Start preview
        startPreviewInternal();
    }

    /**
     * {@link CBCameraPreview#startPreview()}
     */
    private final synchronized void startPreviewInternal() throws IOException
    {
        // If the camera or the surface is not ready, the request is kept: mPreviewState stays
        // STARTED, and onSurfaceChanged or setCamera starts the preview later. setupCamera must
        // run before startPreview so the size and format are fixed first.
        if (mCamera == null || mSurfaceState != SurfaceState.INITIALIZED)
        {
            return;
        }

        // Initialize the camera.
        setupCamera();

        // Update the capture view.
        mCamera.setPreviewDisplay(getHolder());

        // Start capturing and processing preview frames.
        mCamera.startPreview();

        // Set up preview callback.
        mCamera.setPreviewCallback(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera)
            {
            }
        });

        // Start auto focusing.
        requestCameraAutoFocus();

        // Notify subscriber
        if (mOnPreviewListener != null)
        {
            // The listener is called on the caller's thread while this object's lock is held.
            mOnPreviewListener.onPreviewStarted(this);
        }
    }

    /**
     * Stops the preview stream.
     *
     * @throws IOException If the preview display fails to be released.
     */
    public synchronized void stopPreview() throws IOException
    {
        // Check if already stopped
        if (mPreviewState == PreviewState.STOPPED)
        {
            // A repeated stop is ignored.
            return;
        }

        // Update state
        mPreviewState = PreviewState.STOPPED;

        // Stop preview
        stopPreviewInternal();
    }

    /**
     * {@link CBCameraPreview#stopPreview()}
     */
    private final synchronized void stopPreviewInternal() throws IOException
    {
        // With no camera there is nothing to stop, and no onPreviewStopped is sent.
        if (mCamera == null)
        {
            return;
        }

        // Drop any pending focus; startPreviewInternal schedules it again.
        removeCallbacks(mAutoFocusRunnable);

        // Stop capturing and processing preview frames.
        mCamera.stopPreview();

        // Disconnect the capture view.
        mCamera.setPreviewDisplay(null);

        // Notify subscriber
        if (mOnPreviewListener != null)
        {
            // This also fires for surface destruction and camera swaps, where mPreviewState stays
            // STARTED.
            mOnPreviewListener.onPreviewStopped(this);
        }
    }
}
