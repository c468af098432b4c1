package com.calrebex.android.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.calrebex.android.app.Application;
import com.calrebex.android.util.Util;
import com.calrebex.android.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;

/**
 * Three-level image lookup keyed by the md5 of the URL string. The first level is soft references
 * in memory. The second is a file in the external cache directory while storage is mounted,
 * otherwise in the internal one. The last is the network.
 */
public final class BitmapManager
{
	/**
	 * 1000*60*60*24 = 86,400,000 ms. This is computed in int and fits below 2^31 before widening
	 * to long.
	 */
	public static final long CACHE_BITMAP_LIFETIME = 1000*60*60*24;	// 1 day
	
	private final Context mContext;
	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure, so a hit
	 * can come back empty. Only touch the map while holding its lock.
	 */
	private final HashMap<String, SoftReference<Bitmap>> mCache;
	private final File mCacheDirectory;
	private final File mCacheDirectoryExternal;
	private final Worker mWorker;
	private final Handler mHandler;
	

	// Private constructor to prevent instantiation
	private BitmapManager()
	{
		super();
		
		// The first getInstance() call must come after Application.onCreate; before that this is
		// null and the next line throws.
		mContext = Application.getInstance();
		mCache = new HashMap<String, SoftReference<Bitmap>>();
		mCacheDirectory = mContext.getCacheDir();
		// This is null when external storage is unavailable.
		mCacheDirectoryExternal = mContext.getExternalCacheDir();
		mWorker = new Worker();
		// Bound to the thread that first calls getInstance(). That thread needs a Looper, and all
		// async callbacks are delivered on it.
		mHandler = new Handler();

		// Start the worker
		mWorker.start();
	}

		
	/**
	 * Hidden singleton holder class for lazy loading
	 */
	private final static class SingletonHolder
    {
		/**
		 * The JVM initialises the holder class on first access only, so creation is lazy and
		 * happens once even across threads.
		 */
		private final static BitmapManager INSTANCE = new BitmapManager();
    }
	
		
	/**
	 * Get the singleton instance of the <code>BitmapManager</code> class
	 * @return The <code>BitmapManager</code> singleton instance
	 */
	public final static BitmapManager getInstance()
    {
		return SingletonHolder.INSTANCE;
    }
	
	
	/**
	 * --- Asynchronous methods ---
	 */
	
	/**
	 * Call getBitmap asynchronously
	 * @param imageUrl The image to load as a <code>String</code>
	 * @param listener An interface to receive several callbacks during lifecycle of the method call
	 */
	public final void getBitmapAsync(String imageUrl, BitmapLoadListener listener)
	{
		getBitmapAsync(imageUrl, listener, null, null);
	}
	
	
	/**
	 * Call getBitmap asynchronously
	 * @param imageUrl The image to load as a <code>String</code>
	 * @param listener An interface to receive several callbacks during lifecycle of the method call
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 */
	public final void getBitmapAsync(String imageUrl, BitmapLoadListener listener, Rect preferredSize)
	{
		getBitmapAsync(imageUrl, listener, null, preferredSize);
	}
	
	
	/**
	 * Call getBitmap asynchronously
	 * @param imageUrl The image to load as a <code>String</code>
	 * @param listener An interface to receive several callbacks during lifecycle of the method call
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 */
	public final void getBitmapAsync(String imageUrl, BitmapLoadListener listener, String httpAuthStatement)
	{
		getBitmapAsync(imageUrl, listener, httpAuthStatement, null);
	}
	
	
	/**
	 * Call getBitmap asynchronously
	 * @param imageUrl The image to load as a <code>String</code>
	 * @param listener An interface to receive several callbacks during lifecycle of the method call
	 * @param httpAuthStatement <code>String</code> httpAuthStatement 
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 */
	public final void getBitmapAsync(final String imageUrl, final BitmapLoadListener listener, final String httpAuthStatement, final Rect preferredSize)
	{
		// With no listener nothing is queued, so the image is neither loaded nor cached.
		if (listener == null) { return; }

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Success and failure are both posted to mHandler's thread. A null bitmap, for
					// example from undecodable data, goes to onBitmapLoaded, not
					// onBitmapLoadError.
					final Bitmap bitmap = getBitmap(imageUrl, httpAuthStatement, preferredSize);

					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onBitmapLoaded(bitmap);
						}
					});
				}
				catch (final Throwable t)
				{
					// Throwable is caught so errors such as OutOfMemoryError also reach the
					// listener.
					Log.e(getClass().getName(), t.getMessage(), t);
					
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onBitmapLoadError(t);
						}
					});
				}
			}
		};

		mWorker.postAtFront(r);
	}
	
	
	/**
	 * --- Synchronous methods ---
	 */
	
	
	/**
	 * Call getBitmap and use the provided URL to locate the requested image
	 * @param imageUrl The image to load as a <code>String</code>
	 * @throws IOException
	 * @return A <code>Bitmap</code> representing the requested image.
	 */
	public final Bitmap getBitmap(String imageUrl) throws IOException
	{
		return getBitmap(imageUrl, null, null);
	}
	
	
	/**
	 * Call getBitmap and use the provided URL to locate the requested image
	 * @param imageUrl The image to load as a <code>String</code>
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @throws IOException
	 * @return A <code>Bitmap</code> representing the requested image.
	 */
	public final Bitmap getBitmap(String imageUrl, Rect preferredSize) throws IOException
	{
		return getBitmap(imageUrl, null, preferredSize);
	}
	
	
	/**
	 * Call getBitmap and use the provided URL to locate the requested image
	 * @param imageUrl The image to load as a <code>String</code> 
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @throws IOException
	 * @return A <code>Bitmap</code> representing the requested image.
	 */
	public final Bitmap getBitmap(String imageUrl, String httpAuthStatement) throws IOException
	{
		return getBitmap(imageUrl, httpAuthStatement, null);
	}
	
	
	/**
	 * Call getBitmap and use the provided URL to locate the requested image
	 * @param imageUrl The image to load as a <code>String</code> 
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @throws IOException
	 * @return A <code>Bitmap</code> representing the requested image.
	 */
	public final Bitmap getBitmap(String imageUrl, String httpAuthStatement, Rect preferredSize) throws IOException
	{
		// preferredSize is not part of the key, so a bitmap cached at one size is returned for any
		// later size requested for the same URL.
		String filename = Util.md5(imageUrl);
		
		Bitmap image = null;
		// The lock covers only the map access, not the load. Two threads missing on the same URL
		// both load it, and the later put wins.
		synchronized (mCache)
		{
			SoftReference<Bitmap> sr = mCache.get(filename);
			
			// Attempt to load the image if it is cached
			if (sr != null)
			{
				image = sr.get();
			}
		}
		
		// Image not cached in memory, get the image
		if (image == null)
		{
			// This can be null when the bytes do not decode; nothing is cached then.
			image = getImage(imageUrl, httpAuthStatement, preferredSize);
			
			// Cache the image in memory if it is available
			if (image != null)
			{
				synchronized (mCache)
				{
					mCache.put(filename, new SoftReference<Bitmap>(image));
				}
			}
		}
		
		return image;
	}
	
	
	/**
	 * Fetch image from cache (if currently well cached, otherwise return "null")
	 * This image happens to be cached in memory (for a limited time, depending on the
	 * <code>SoftReference</code> aspect of the cache
	 * @param imageUrl The url of the image to get
	 * @return cached in-memory image
	 * @throws IOException
	 */
	public final Bitmap getCachedBitmap(String imageUrl) throws IOException
	{
		// Memory only: never reads the disk or the network.
		String filename = Util.md5(imageUrl);
		
		synchronized (mCache)
		{
			SoftReference<Bitmap> sr = mCache.get(filename);
			
			// Possibly null
			return sr != null ? sr.get() : null;
		}
	}

	
	/**
	 * Get a local bitmap
	 */
	public final Bitmap getLocalBitmap(String imageUrl) throws IOException
	{
		return getLocalBitmap(imageUrl, null);
	}
	
	
	/**
	 * Get a local bitmap
	 */
	public final Bitmap getLocalBitmap(String imageUrl, Rect preferredSize) throws IOException
	{
		String filename = Util.md5(imageUrl);
		
		File f;
		// The external directory is tried first while mounted, then the internal one. Unlike
		// getBitmap, this never downloads.
		if ( isSDCardPresent() &&
				(f = new File(mCacheDirectoryExternal, filename)).exists() ) {

			Bitmap image = loadImage(f, preferredSize);
			
			// Cache the image if it is available
			if (image != null)
			{
				synchronized (mCache)
				{
					mCache.put(filename, new SoftReference<Bitmap>(image));
				}
			}
			return image;
		} else if ( new File(mCacheDirectory, filename).exists())
		{
			Bitmap image = loadImage(new File(mCacheDirectory, filename), preferredSize);
			
			// Cache the image if it is available
			if (image != null)
			{
				synchronized (mCache)
				{
					mCache.put(filename, new SoftReference<Bitmap>(image));
				}
			}
			return image;
		}
		
		// Couldn't find a cached file on local storage
		return null;

	}
	
	
	private final Bitmap getImage(String imageUrl) throws IOException
	{
		return getImage(imageUrl, null, null);
	}
	
	
	private final Bitmap getImage(String imageUrl, Rect preferredSize) throws IOException
	{
		return getImage(imageUrl, null, preferredSize);
	}
	
	
	/**
	 * Check the file system or web for the requested image
	 * @param imageUrl The URL as a <code>String</code>
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @return A <code>Bitmap</code> representing the requested image
	 * @throws IOException
	 */
	private final Bitmap getImage(String imageUrl, String httpAuthStatement)
			throws IOException
	{
		return getImage(imageUrl, httpAuthStatement, null);
	}
	
	
	/**
	 * Check the file system or web for the requested image
	 * @param imageUrl The URL as a <code>String</code>
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return A <code>Bitmap</code> representing the requested image
	 * @throws IOException
	 */
	private final Bitmap getImage(String imageUrl, String httpAuthStatement, Rect preferredSize) throws IOException
	{
		String filename = Util.md5(imageUrl);

		File f;
		if ( isSDCardPresent() &&
				(f = new File(mCacheDirectoryExternal, filename)).exists() ) {
			// A disk hit is used whatever its age; only clearOverdueCache removes old files.
			return loadImage(f, preferredSize);
		} else if ( new File(mCacheDirectory, filename).exists() )
		{
			return loadImage(new File(mCacheDirectory, filename), preferredSize);
		} else
		{
			return downloadImage(imageUrl, httpAuthStatement, preferredSize);
		}

	}
	
	
	/**
	 * Retrieve an image from the web that matches the request
	 * @param imageUrl The URL as a <code>String</code>
	 * @return A <code>Bitmap</code> representing the retrieved image
	 * @throws IOException
	 */
	private final Bitmap downloadImage(String imageUrl) throws IOException
	{
		return downloadImage(imageUrl, null, null);
	}
	
	
	/**
	 * Retrieve an image from the web that matches the request
	 * @param imageUrl The URL as a <code>String</code>
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return A <code>Bitmap</code> representing the retrieved image
	 * @throws IOException
	 */
	private final Bitmap downloadImage(String imageUrl, Rect preferredSize) throws IOException
	{
		return downloadImage(imageUrl, null, preferredSize);
	}
	
	
	/**
	 * Retrieve an image from the web that matches the request
	 * @param imageUrl The URL as a <code>String</code>
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @return A <code>Bitmap</code> representing the retrieved image
	 * @throws IOException
	 */
	private final Bitmap downloadImage(String imageUrl, String httpAuthStatement) throws IOException
	{
		return downloadImage(imageUrl, httpAuthStatement, null);
	}
	
	
	/**
	 * Retrieve an image from the web that matches the request
	 * @param imageUrl The URL as a <code>String</code>
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return A <code>Bitmap</code> representing the retrieved image
	 * @throws IOException
	 */
	private final Bitmap downloadImage(String imageUrl, String httpAuthStatement, Rect preferredSize) throws IOException
	{
		// Scaling happens before saving, so the file holds the scaled image. Later requests for
		// this URL get at most that size, whatever preferredSize they pass.
		byte[] imageArray = getImageData(new URL(imageUrl), httpAuthStatement, preferredSize);

		String filename = Util.md5(imageUrl);

		// The same directory choice as the lookup in getImage, so a saved file is found again
		// while the mount state is unchanged.
		saveImage(imageArray, new File(isSDCardPresent() && mCacheDirectoryExternal != null ? mCacheDirectoryExternal : mCacheDirectory, filename));

		// Decoded from the bytes just written, without reading the file back.
		return BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
	}
	
	
	/**
	 * Return a <code>Bitmap</code> version of the file stored at the path specified by
	 * the {@code File} argument 
	 * @param f A <code>File</code> pointing to the desired image
	 * @return A <code>Bitmap</code> representing the on-system file passed as an argument
	 * @throws IOException
	 */
	private final Bitmap loadImage(File f) throws IOException
	{
		return loadImage(f, null);
	}
	
	
	private final Bitmap loadImage(File f, Rect preferredSize) throws IOException
	{
		byte[] imageArray = getImageData(f, preferredSize);
		return BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
	}
	
	
	/**
	 * Store an image locally
	 * @param byteArray The data that makes up the object
	 * @param f The <code>File</code> where the data should be written
	 * @throws IOException
	 */
	private final void saveImage(byte[] byteArray, File f) throws IOException
	{
		writeImageData(byteArray, f);
	}
	
	
	/**
	 * Static method to take the bytes of a particular object and write them to a <code>File</code> object
	 * on the system 
	 * @param data The data that makes up the object
	 * @param f The <code>File</code> where the data will be written
	 * @throws IOException
	 */
	private final static void writeImageData(byte[] data, File f) throws IOException
	{
		OutputStream os = null;

		try
		{
			// FileOutputStream replaces any existing file of the same name. Errors on close are
			// ignored below.
			os = new FileOutputStream(f);
			writeImageData(data, 0, data.length, os);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ioe) {}
			}
		}
	}
	
	
	/**
	 * Static utility method to take a range of bytes and write them to a given <code>OutputStream</code>
	 * @param data The data that makes up the object
	 * @param offset Offset into the data array
	 * @param length Length of the data which should be written
	 * @param os <code>OutputStream</code> where the data is to be written
	 * @throws IOException
	 */
	private final static void writeImageData(byte[] data, int offset, int length, OutputStream os) throws IOException
	{
		os.write(data, offset, length);
		os.flush();
	}
	
	
	/**
	 * Retrieve the bytes from the {@code URL} passed to the method
	 * @param url
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(URL url) throws IOException
	{
		return getImageData(url, null, null);
	}
	
	
	/**
	 * Retrieve the bytes from the {@code URL} passed to the method
	 * @param url
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(URL url, Rect preferredSize) throws IOException
	{
		return getImageData(url, null, preferredSize);
	}
	
	
	/**
	 * Retrieve the bytes from the {@code URL} passed to the method
	 * @param url
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(URL url, String httpAuthStatement) throws IOException
	{
		return getImageData(url, httpAuthStatement, null);
	}
	
	
	/**
	 * Retrieve the bytes from the {@code URL} passed to the method
	 * @param url
	 * @param httpAuthStatement <code>String</code> httpAuthStatement
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(URL url, String httpAuthStatement, Rect preferredSize) throws IOException
	{
		InputStream is = null;
		try
		{
			URLConnection conn = url.openConnection();
			
			// The value is sent verbatim as the Authorization header; null or empty sends none.
			if (httpAuthStatement != null &&
				httpAuthStatement.length() > 0)
			{
				conn.setRequestProperty("Authorization", httpAuthStatement);
			}
			
			is = conn.getInputStream();

			return getImageData(is, preferredSize);
		}
		finally
		{
			if (is != null)
			{
				try { is.close(); }
				catch (IOException ioe) {}
			}
		}
	}
	
	
	/**
	 * Static utility method that retrieves the byte array representing an object collected
	 * from an absolute file path
	 * @param f The <code>File</code> that produces the desired data
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(File f) throws IOException
	{
		return getImageData(f, null);
	}
	
	
	private final static byte[] getImageData(File f, Rect preferredSize) throws IOException
	{
		byte[] imageArray = null;

		InputStream is = null;

		try
		{
			// A missing file yields null rather than an exception.
			if (f.exists() == false) { return null; }

			is = new FileInputStream(f);
			imageArray = getImageData(is, preferredSize);

			return imageArray;
		}
		finally
		{
			if (is != null)
			{
				try { is.close(); }
				catch (IOException ioe) {}
			}
		}
	}
	
	
	/**
	 * Take an InputStream and return a <code>byte[]</code> object representing the
	 * data transmitted by the stream
	 * @param is
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(InputStream is) throws IOException
	{
		return getImageData(is, null);
	}
	
	
	/**
	 * Take an InputStream and return a <code>byte[]</code> object representing the
	 * data transmitted by the stream
	 * @param is
	 * @param preferredSize Preferred size the image should be scaled to.  Use <code>null</code> if image should be left at original size
	 * @return An array of bytes that make up the returned object
	 * @throws IOException
	 */
	private final static byte[] getImageData(InputStream is, Rect preferredSize) throws IOException
	{
		// The whole body is buffered in memory, in 1 KB reads, before any decoding.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, bytesRead);
		}

		byte[] imageArray = baos.toByteArray();

		// No need to scale the image...return raw data
		if (preferredSize == null) { return imageArray; }

		// Create a bitmap from the downloaded image
		Bitmap srcImage = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
		if (srcImage == null) { return imageArray; }
		
		// Get dimensions of the original image
		final int iWidth = srcImage.getWidth();
		final int iHeight = srcImage.getHeight();
		
		final int SCALED_BITMAP_WIDTH = preferredSize != null ? preferredSize.width() : Integer.MAX_VALUE;
		final int SCALED_BITMAP_HEIGHT = preferredSize != null ? preferredSize.height() : Integer.MAX_VALUE;
		
		// Each factor only shrinks: a dimension already within bounds gets 1.0, so images are
		// never enlarged.
		final float SRC_SCALE_X = SCALED_BITMAP_WIDTH < iWidth ? (float)SCALED_BITMAP_WIDTH/(float)iWidth : 1.0f;
		final float SRC_SCALE_Y = SCALED_BITMAP_HEIGHT < iHeight ? (float)SCALED_BITMAP_HEIGHT/(float)iHeight : 1.0f;
		
		// The smaller factor keeps the aspect ratio inside both bounds. For example, 800x600 into
		// 200x200 gives factors 0.25 and 0.333; 0.25 yields 200x150.
		final float SRC_SCALE = Math.min(SRC_SCALE_X, SRC_SCALE_Y);

		// Without scaling, the original bytes and format are returned unchanged; otherwise the
		// result is re-encoded as PNG.
		if (SRC_SCALE != 1.0f)
		{
			// Attempt to scale the image
			Bitmap scaledImage = Bitmap.createScaledBitmap(srcImage, Math.max(1, (int)((float)iWidth*SRC_SCALE)), Math.max(1, (int)((float)iHeight*SRC_SCALE)), true);

			// Reset the stream
			baos.reset();

			// PNG is lossless, so the quality argument has no effect.
			scaledImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

			// Clean up
			if (srcImage.isRecycled() == false) { srcImage.recycle(); srcImage = null; }
			// Both bitmaps can be recycled because compress has already copied the pixels into
			// baos. In the unscaled path, srcImage is left to the garbage collector.
			if (scaledImage.isRecycled() == false) { scaledImage.recycle(); scaledImage = null; }

			// Get scaled image
			imageArray = baos.toByteArray();
		}

		return imageArray;
	}
	
	
	/**
	 * Returns true if there is an SDCard and it can be written to.
	 * @return true if there is an SDCard
	 */
	private final static boolean isSDCardPresent()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount is treated as absent.
		String s = Environment.getExternalStorageState();
		if(!s.equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		
		return true;
	}

	
	/**
	 * Create an empty file to populate with requested image
	 */
	public File writeEmptyImage()
	{
		// Only a path is built; no file is created. Two calls in the same millisecond return the
		// same name.
		return new File( isSDCardPresent() && mCacheDirectoryExternal != null ? mCacheDirectoryExternal : mCacheDirectory,
				Util.md5("emptyImage"+System.currentTimeMillis()));
	}
	
	/**
	 * Check if the url is in the cache and returns the absolute path to that file
	 */
	public String fetchCachedImage(String imageUrl)
	{
		String filename = Util.md5(imageUrl);
		if( isSDCardPresent() && mCacheDirectoryExternal != null )
		{
			// Same lookup order as getImage: external first when mounted, then internal.
			File f = new File(mCacheDirectoryExternal.getAbsolutePath()+"/"+filename);
			if (f.exists())
			{
				return f.getAbsolutePath();
			}
		}
		
		File f = new File(mCacheDirectory.getAbsolutePath()+"/"+filename);
		
		return f.exists() ? mCacheDirectory.getAbsolutePath()+"/"+filename : null;
	}

	/**
	 * --- Cache management -----
	 */
	
	/**
	 * Clean the entire cache
	 */
	public final void clearEntireCache()
	{
		FileFilter filter = new FileFilter()
		{
			@Override
			public boolean accept(File pathname) {
				return true;
			}
		};
		
		clearCache(filter);
	}
	
	
	/**
	 * Clear cached bitmaps that are older than a specific threshold for
	 * that object's allowed age on the system.  This simply deletes all files the image
	 * cache that are overdue according to local storage.
	 */
	public final void clearOverdueCache()
	{
		FileFilter filter = new FileFilter()
		{
			// Captured once, so every file is compared against the same instant.
			private final long mNow = System.currentTimeMillis();

			@Override
			public boolean accept(File pathname)
			{
				// A file modified 25 hours ago is 90,000,000 ms old, which is more than
				// 86,400,000, so it is deleted. lastModified() returns 0 for a file it cannot
				// read, which also counts as overdue.
				return mNow - pathname.lastModified() > CACHE_BITMAP_LIFETIME;
			}
		};
		
		clearCache(filter);
	}
	
	
	/**
	 * Delete all images on local storage that pass filter's evaluation
	 * @param filter filter for which images should be purged
	 */
	private final void clearCache(FileFilter filter)
	{
		// Both directories are scanned whatever the current mount state. Only disk files are
		// removed; the memory cache is left as is.
		File[] dirArray = {mCacheDirectory, mCacheDirectoryExternal};
		
		// Iterate through each possible directory containing cache files
		for (int i = 0; i<dirArray.length; i++)
		{
			File d = dirArray[i];
			// The external cache directory is null when external storage is unavailable
			if (d != null && d.exists() && d.canRead())
			{
				File[] fileArray = d.listFiles(filter);
				if (fileArray != null && fileArray.length > 0)
				{
					int numFiles = fileArray.length;
					for (int j = 0; j < numFiles; j++)
					{
						File f = fileArray[j];
						// The result of delete is ignored, so a file that cannot be removed stays
						// without notice.
						f.delete();										// delete the cache file from the filesystem
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Remove all previously loaded images in memory
	 */
	public final void clearMemoryCache()
	{
		synchronized (mCache)
		{
			mCache.clear();
		}
	}
	
	
	/**
	 * Remove a particular image in cache
	 * @param imageUrl <code>String</code> url of the image in cache
	 */
	public final void clearMemoryCache(String imageUrl)
	{
		synchronized (mCache)
		{
			mCache.remove(Util.md5(imageUrl));
		}
	}
	
	
	/**
	 * Remove all images in a cache
	 * @param imageNameArray <code>Collection&lt;String&gt;</code> urls of the images in cache 
	 */
	public final void clearMemoryCache(Collection<String> imageNameArray)
	{
		synchronized (mCache)
		{
			for (String s : imageNameArray)
			{
				mCache.remove(Util.md5(s));
				// Once the map is empty, the remaining removals would change nothing.
				if (mCache.size() == 0) { break; }
			}
		}
	}

	
	/**
	 * --- Interfaces for bitmap loading with callbacks
	 */
	
	/**
	 * Interface defining callback methods for the bitmap loading process
	 */
	public static interface BitmapLoadListener
	{
		/**
		 * When the {@code Bitmap} has been downloaded successfully, this method
		 * will be invoked with a reference to the downloaded <code>Bitmap</code>
		 * @param bitmap <code>Bitmap</code> requested 
		 */
		public void onBitmapLoaded(Bitmap bitmap);
		
		
		/**
		 * In the event of an error during the loading process, an error of type
		 * <code>Throwable</code> will be available
		 * @param t error that led to exception
		 */
		public void onBitmapLoadError(Throwable t);
	}
	
	
	/**
	 * Listener with empty implementations of all callbacks
	 */
	public static abstract class BitmapLoadAdapter implements BitmapLoadListener
	{
		/**
		 * Subclasses override only the callbacks they need.
		 */
		@Override
		public void onBitmapLoaded(Bitmap bitmap) { }
		
		
		@Override
		public void onBitmapLoadError(Throwable t) { }
	}
}
