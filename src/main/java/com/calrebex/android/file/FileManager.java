/*
 * Singleton that resolves storage locations on Android and copies bytes between streams. The path
 * getters join a given subdirectory name onto a platform or application directory taken from
 * Environment or the application context. They create nothing on disk. Two static methods need no
 * instance: one copies the body of an HTTP GET response into a caller's stream, and the other
 * copies one file to another.
 */
package com.calrebex.android.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.calrebex.android.app.Application;
import com.calrebex.android.util.SafeComparator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileManager {
	
	public static final String RESOURCES_DIRECTORY = "resources";
	public static final String HTML_DIRECTORY = "html";

	private final Context mContext;
	
	private FileManager() {
		super();
		
		// Whatever Application.getInstance returns when getInstance is first called is kept for
		// the singleton's whole lifetime.
		mContext = Application.getInstance();
	}
	
	public static final FileManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public final boolean isExternalStorageAvailable() {
		// Storage counts as available only when its state equals MEDIA_MOUNTED, so a read-only
		// mount does not qualify.
		return SafeComparator.STRING.compare(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) == 0;
	}
	
	public final File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}
	
	public final long getExternalStorageSize() {
		StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
		// The block size is widened to long before multiplying to avoid int overflow. For example,
		// 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which is beyond the range
		// of int.
		return ((long)stat.getBlockSize()) * stat.getBlockCount();
	}
	
	public final long getExternalStorageAvailableSize() {
		StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
		// Counts only the blocks available to the app, not all free blocks.
		return ((long)stat.getBlockSize()) * stat.getAvailableBlocks();
	}
	
	public final File getExternalStorageDirectory(String directory) {
		return new File(Environment.getExternalStorageDirectory(), directory);
	}
	
	public final File getExternalStoragePublicDirectory(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}
	
	public final File getDataDirectory(String directory) {
		return new File(Environment.getDataDirectory(), directory);
	}
	
	public final File getDownloadCacheDirectory(String directory) {
		return new File(Environment.getDownloadCacheDirectory(), directory);
	}
	
	public final File getApplicationCacheDirectory(String directory) {
		return new File(mContext.getCacheDir(), directory);
	}
	
	public final File getApplicationExternalCacheDirectory(String directory) {
		return new File(mContext.getExternalCacheDir(), directory);
	}
	
	public final File getApplicationFilesDirectory(String directory) {
		return new File(mContext.getFilesDir(), directory);
	}
	
	public final File getApplicationExternalFilesDirectory(String directory) {
		// Passing null gives the root of the app's external files directory instead of a typed
		// subdirectory.
		return new File(mContext.getExternalFilesDir(null), directory);
	}
	
	public final File getResourcesDirectory() {
		return getApplicationExternalFilesDirectory(RESOURCES_DIRECTORY);
	}
	
	public static final void download(URL url, OutputStream out, int bufSize) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
		conn.setRequestMethod("GET");
		// Any status other than 200 skips the body and returns without an exception.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream inp = null;
			try {
				@SuppressWarnings("unused")
				Integer contentLengthVal = null;
				try {
					// A missing header passes null to parseInt, which throws NumberFormatException
					// and is caught here too.
					contentLengthVal = Integer.parseInt(conn.getHeaderField("Content-Length"));
				}
				catch (NumberFormatException nfex) {
					// missing or invalid content length is ignored
				}
		
				inp = conn.getInputStream();
				byte[] buffer = new byte[bufSize];
					
				int read;
				while ((read = inp.read(buffer)) != -1) {
					// The output stream is written to but not flushed or closed here, because the
					// caller owns it.
					out.write(buffer, 0, read);
				}
			}
			finally {
				if (inp != null) {
					try {
						inp.close();
					}
					catch (Throwable thr) {
						// ignore
					}
				}
			}
		}
		}
		finally {
			// disconnect runs even when the request or the copy throws.
			conn.disconnect();
		}
	}
	
	public static final void copy(File source, File destination, int bufferSize) throws IOException {
		FileInputStream fin = null;
		BufferedOutputStream bos = null;
		try {
			fin = new FileInputStream(source);
			bos = new BufferedOutputStream(new FileOutputStream(destination));
				
			// A buffer size of zero or less falls back to 1024 bytes, so copy(a, b, 0) reads 1 KiB
			// at a time.
			int bufSize = bufferSize > 0 ? bufferSize : 1024;
			byte[] buffer = new byte [bufSize];
			
			int read;
			while ((read = fin.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			bos.flush();
		}
		finally {
			// Each stream is closed on its own, so a failure closing the input still lets the
			// output close. Errors while closing are swallowed, but errors during the copy still
			// propagate.
			if (fin != null) {
				try {
					fin.close();
				} 
				catch (IOException ignore) {}
			}
			if (bos != null) {
				try {
					bos.close();
				} 
				catch (IOException ignore) {}
			}
		}
	}
	
	/**
	 * The holder delays construction until the first getInstance call, and class initialization
	 * runs it only once even across threads.
	 */
	private final static class SingletonHolder {
		static final FileManager INSTANCE = new FileManager();
	}
}
