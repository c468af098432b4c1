package net.obriro.android.barcode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

import net.obriro.android.CBApplication;

/**
 * Decodes camera frames one at a time on its own looper thread. start() moves STOPPED to READY,
 * scan() moves READY to BUSY, and a finished decode moves BUSY back to READY. stop() returns to
 * STOPPED from any state.
 */
public final class BarcodeScanner
{
	public enum State { STOPPED, READY, BUSY };
	
	public interface Listener
	{
		public void onBarcodeScanResult(Result result);
	}
	
	private final Object mSync = new Object();
	private final MultiFormatReader mScanner = new MultiFormatReader();
	/**
	 * A single shared instance, so stop() can remove it with removeCallbacks.
	 */
	private final Runnable mScannerRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			decode();
		}
	};
	private Thread mScannerThread = null;
	private Handler mScannerHandler = null;
	
	private State mState = State.STOPPED;
	private byte[] mFrameBuffer = null;
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	
	private Listener mListener = null;
	
	public final void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	public final State getState()
	{
		synchronized (mSync)
		{
			return mState;
		}
	}
	
	/**
	 * Start the barcode scanner by starting the scanner thread.
	 */
	public final void start(Map<DecodeHintType, Object> decodeHints)
	{
		synchronized (mSync)
		{
			if (mState != State.STOPPED)
			{
				return;
			}
			
			mScanner.setHints(decodeHints);
			
			mScannerThread = new Thread("BarcodeScanner")
			{
				@Override
				public void run()
				{
					// The Handler must be created after Looper.prepare() so that it binds to this
					// thread's looper.
					Looper.prepare();
					mScannerHandler = new Handler();
					
					synchronized (mSync)
					{
						// Wakes start(), which is blocked in wait() until the handler exists.
						mSync.notify();
					}
					
					Looper.loop();
					
					// Runs only after the looper has been quit.
					synchronized (mSync)
					{
						if (mScannerThread == this)
						{
							mScannerHandler = null;
							mScannerThread =  null;
						}
					}
				}
			};
			
			mScannerThread.start();
			
			// wait until the handler is created
			try
			{
				// wait() releases mSync, which lets the new thread enter its synchronized block to
				// notify.
				mSync.wait();
			}
			catch (InterruptedException e)
			{
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
					
			mState = State.READY;
		}
	}
	
	/**
	 * Stop the barcode scanner.
	 */
	public final void stop()
	{
		synchronized (mSync)
		{
			if (mState == State.STOPPED)
			{
				return;
			}
			
			// request any scanning that is still queued be cancelled
			mState = State.STOPPED;
			// STOPPED is set first, so a decode already running will not flip the state back to
			// READY.
			mScannerHandler.removeCallbacks(mScannerRunnable);
			mScannerHandler.getLooper().quit();
			
			mFrameBuffer = null;
			mFrameWidth = 0;
			mFrameHeight = 0;
			mScannerThread = null;
			mScannerHandler = null;
		}
	}
	
	/**
	 * Attempt to decode the supplied camera frame, if ready.  The result will
	 * be returned asynchronously.
	 * @param frame the camera frame to scan
	 * @return true if the frame was provided to the scanner, false otherwise
	 */
	public final boolean scan(byte[] frame, int width, int height)
	{
		final Handler handler;
		synchronized (mSync)
		{
			// is the scanner ready?
			if (mState != State.READY)
			{
				return false;
			}
			
			// copy the frame data into a local buffer
			final int frameSize = frame.length;
			// The buffer is reused between frames and only grows. Copying lets the caller reuse
			// its own array as soon as scan returns.
			if (mFrameBuffer == null || mFrameBuffer.length < frameSize)
			{
				mFrameBuffer = new byte[frameSize];
			}
			System.arraycopy(frame, 0, mFrameBuffer, 0, frameSize);
			
			mFrameWidth = width;
			mFrameHeight = height;
			
			// transition to the busy state and schedule the scan
			mState = State.BUSY;
			handler = mScannerHandler;
		}
		
		// While BUSY, scan() returns false, so mFrameBuffer is not rewritten during decode.
		handler.post(mScannerRunnable);
		
		return true;
	}
	
	private final void decode()
	{
		// create the frame input and binary bitmap
		final YuvLuminanceSource input = new YuvLuminanceSource(mFrameBuffer, mFrameWidth, mFrameHeight);		
		final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(input));
		
		// attempt to decode the current frame
		Result result;
		
		try
		{
			result = mScanner.decode(bitmap);
		}
		catch (NotFoundException e)
		{
			// No barcode was found in this frame, which is not an error.
			result = null;
		}
		finally
		{
			// Clears reader state before the next frame, whether or not decoding succeeded.
			mScanner.reset();
		}
		
		// handle a valid decode result
		if (result != null)
		{
			onDecodeResult(result);
		}
		
		// try to transition back to the ready state
		synchronized (mSync)
		{
			// if we're still busy, transition back to ready, otherwise leave state alone
			if (mState == State.BUSY)
			{
				mState = State.READY;
			}
		}
	}
	
	private final void onDecodeResult(Result result)
	{
		// A local copy, so a concurrent setListener(null) cannot null the field between the check
		// and the call.
		final Listener listener = mListener;
		if (listener != null)
		{
			// Called on the scanner thread, not the caller's thread.
			listener.onBarcodeScanResult(result);
		}
	}
	
	/**
	 * Treats the first dataWidth*dataHeight bytes as one luminance byte per pixel, like the
	 * leading Y plane of a YUV frame.
	 */
	private final class YuvLuminanceSource extends LuminanceSource {
	    private final byte[] mData;
	    private final int mDataWidth;
	    private final int mDataHeight;
	    private final Rect mCropRect;
	    
		public YuvLuminanceSource(byte[] data, int dataWidth, int dataHeight)
		{
			this(data, dataWidth, dataHeight, null);
		}
		
	    public YuvLuminanceSource(byte[] data, int dataWidth, int dataHeight,
	    		Rect cropRect) {
	      super(cropRect == null ? dataWidth : cropRect.right - cropRect.left,
	            cropRect == null ? dataHeight : cropRect.bottom - cropRect.top);

	      this.mData = data;
	      mDataWidth = dataWidth;
	      mDataHeight = dataHeight;
	      if (cropRect == null) {
	        cropRect = new Rect(0, 0, dataWidth, dataHeight);
	      }
	      mCropRect = cropRect;
	      // The crop must lie fully inside the frame.
	      if (cropRect.left + cropRect.width() > dataWidth ||
	             cropRect.top + cropRect.height() > dataHeight) {
	        throw new IllegalArgumentException("Crop rectangle exceeds image boundaries.");
	      }
	    }
	    
		@Override
		public byte[] getRow(int y, byte[] row) {
			if (y < 0 || y >= getHeight()) {
				throw new IllegalArgumentException("Requested row is outside the image: " + y);
			}
			
			final int width = getWidth();
			// Reuses the caller's row when it is large enough.
			if (row == null || row.length < width) {
				row = new byte[width];
			}
			
			// Example: with top 10, left 20 and dataWidth 640, row 0 starts at 10*640+20 = 6420.
			final int offset = (y + mCropRect.top) * mDataWidth + mCropRect.left;
			System.arraycopy(mData, offset, row, 0, width);
			
			return row;
		}

		@Override
		public byte[] getMatrix()
		{
			final int width = getWidth();
			final int height = getHeight();
			
			// if the frame and crop have the same size and offset, return frame data as-is
			if (width == mDataWidth && height == mDataHeight)
			{
				// Equal size implies a zero offset, given the constructor's bounds check. The
				// frame array itself is returned without a copy.
				return mData;
			}
			
			// otherwise, extract and return the cropped data
			final int area = width * height;
			final byte[] matrix = new byte[area];
			int offset = mCropRect.top * mDataWidth + mCropRect.left;
			
			// if the frame and crop have the same width, copy the whole thing at once
			if (width == mDataWidth)
			{
				// A full-width crop has left 0, so its rows are contiguous in the frame.
				System.arraycopy(mData,  offset, matrix,  0,  area);
				return matrix;
			}
			
		    // otherwise, copy the cropped area row by row
			for (int y = 0; y < height; ++y)
			{
				System.arraycopy(mData, offset, matrix, y * width, width);
				// Advances by one full frame row for each crop row.
				offset += mDataWidth;
			}
			
			return matrix;
		}

		@Override
		public final boolean isCropSupported() {
			return true;
		}

		@Override
		public final boolean isRotateSupported() {
			return false;
		}
	}
}
