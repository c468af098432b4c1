/*
 * Keeps a local directory of image files in step with the Cognito cache. syncResources collects
 * every non-empty image URL from cached locations, coupons and punchcards and maps each URL to a
 * file named by the MD5 of that URL. It then deletes files in the directory that no cached record
 * needs and schedules downloads for needed files that are not on disk yet. The directory sits
 * under the app's files directory; it is created when the class loads and recreated by
 * clearResources. getCognitoResourceFile is static, so other code can find an image's local file
 * from its URL without the singleton.
 */
package net.obriro.android.cognito;

import com.calrebex.android.util.ImmutableMapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obriro.android.CBApplication;
import net.obriro.android.cognito.cache.CBCognitoCache;
import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.download.CBDownload;
import net.obriro.android.download.CBDownloadManager;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.FileUtil;
import net.obriro.android.util.StringUtil;

public final class CBCognitoResourcesManager {
	
	private static final String COGNITO_RESOURCES_DIRECTORY = "cognito";
	/**
	 * This static initialiser runs on first use of the class, so CBApplication.getInstance() must
	 * already return the running application by then.
	 */
	private static final File sResourcesDirectory = new File(CBApplication.getInstance().getFilesDir(), COGNITO_RESOURCES_DIRECTORY);
	
	static {
		// If the directory cannot be made, listFiles returns null and getExistingResourceFiles
		// reports no files.
		if (! sResourcesDirectory.exists()) {
			sResourcesDirectory.mkdirs();
		}
	}
	
	/**
	 * Returns null rather than an empty collection when the directory is missing, unreadable or
	 * empty.
	 */
	private final Collection<File> getExistingResourceFiles() {
		Collection<File> results = null;
		final File[] files = sResourcesDirectory.listFiles();
		if (files != null && files.length > 0) {
			results = ArrayUtil.asList(files);
		}
		return results;
	}
	
	/**
	 * The HashSet drops duplicate URLs, so a logo shared by three coupons yields one entry and one
	 * file. Returns null when the cache is null or no record has a non-empty URL.
	 */
	private final Collection<ImmutableMapEntry<String, File>> getRequiredResourceFiles(final CBCognitoCache inCognitoCache) {
		Collection<ImmutableMapEntry<String, File>> results = null;
		Set<String> imageUrls = null;
		
		if (inCognitoCache != null) {
			imageUrls = new HashSet<String>();
			String value;
			
			final List<CBCognitoLocationData> locationsData = inCognitoCache.getLocationsData();
			if (locationsData != null && locationsData.size() > 0) {
				for (final CBCognitoLocationData locationData : locationsData) {
					value = locationData.getLogoUrl();
					// Only URLs with a length above zero are collected, for each of the three
					// record types.
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
					value = locationData.getCroppedImageUrl();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
					value = locationData.getStaticMapUrl();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
				}
			}
			
			final List<CBCognitoCouponData> couponsData = inCognitoCache.getCouponsData();
			if (couponsData != null && couponsData.size() > 0) {
				for (final CBCognitoCouponData couponData : couponsData) {
					value = couponData.getLogoUrl();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
					value = couponData.getBrandingUrl();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
				}
			}
			
			final List<CBCognitoPunchcardData> punchcardsData = inCognitoCache.getPunchcardsData();
			if (punchcardsData != null && punchcardsData.size() > 0) {
				for (final CBCognitoPunchcardData punchcardData : punchcardsData) {
					value = punchcardData.getLogo();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
					value = punchcardData.getBrandingUrl();
					if (StringUtil.length(value) > 0) {
						imageUrls.add(value);
					}
				}
			}
		}
		
		// Pairs each URL with its target file, for example URL u with a file named md5(u) in the
		// resources directory.
		if (imageUrls != null && imageUrls.size() > 0) {
			results = new ArrayList<ImmutableMapEntry<String, File>>();
			for (final String imageUrl : imageUrls) {
				results.add(new ImmutableMapEntry<String, File>(imageUrl, getCognitoResourceFile(imageUrl)));
			}
		}
		
		return results;
	}
	
	/**
	 * Deletes the directory through FileUtil.delete and then makes it again, so later downloads
	 * and getCognitoResourceFile paths have a directory to use.
	 */
	public final void clearResources() {
		final File directory = sResourcesDirectory;
		FileUtil.delete(directory);
		directory.mkdirs();
	}
	
	public final void syncResources() {
		final CBCognitoCache cognitoCache = CBCognitoManager.getInstance().getCache();
		
		final Collection<File> existingResourceFiles = getExistingResourceFiles();
		final Collection<ImmutableMapEntry<String, File>> requiredResourceFiles = getRequiredResourceFiles(cognitoCache);
		final Collection<File> deletedFiles = new ArrayList<File>();
		boolean fileIsRequired;
		
		// delete files no longer required; what remains in requiredResourceFiles still needs downloading
		if (existingResourceFiles != null && existingResourceFiles.size() > 0) {
			for (final Iterator<File> filesIterator=existingResourceFiles.iterator(); filesIterator.hasNext(); ) {
				final File file = filesIterator.next();
				fileIsRequired = false;
				if (requiredResourceFiles != null && requiredResourceFiles.size() > 0) {
					for (final Iterator<ImmutableMapEntry<String, File>> requiredResourcesIterator=requiredResourceFiles.iterator(); requiredResourcesIterator.hasNext(); ) {
						final ImmutableMapEntry<String, File> requiredFile = requiredResourcesIterator.next();
						// Files are compared by path, so a file counts as required only when its
						// name is the MD5 of a needed URL. Removing the matched entry leaves in
						// requiredResourceFiles only those URLs whose file is not on disk.
						if (file.equals(requiredFile.getValue())) {
							fileIsRequired = true;
							requiredResourcesIterator.remove();
							break;
						}
					}
				}
				if (! fileIsRequired) {
					FileUtil.delete(file);
					filesIterator.remove();
					deletedFiles.add(file);
				}
			}
		}
		
		// Example: the cache needs URLs a and b, and the disk holds md5(a) plus an old file x.
		// Then x is deleted, a's entry is removed, and only b is scheduled for download.
		if (requiredResourceFiles != null && requiredResourceFiles.size() > 0) {
			// Builds one CBDownload per remaining entry and hands them all over in a single
			// scheduleDownloads call; index fills the array in iteration order.
			final CBDownload[] imageDownloads = new CBDownload[requiredResourceFiles.size()];
			int index = 0;
			CBDownload download;
			for (final ImmutableMapEntry<String, File> entry : requiredResourceFiles) {
				download = new CBDownload();
				download.setResourceUrl(entry.getKey());
				// The target is the absolute path of the MD5-named file, so a finished download
				// lands where getCognitoResourceFile will look for it.
				download.setFileName(entry.getValue().getAbsolutePath());
				imageDownloads[index] = download;
				index++;
			}
			CBDownloadManager.getInstance().scheduleDownloads(imageDownloads);
		}
	}
	
	/**
	 * The same URL always maps to the same file path; whether the file exists is not checked.
	 */
	public static final File getCognitoResourceFile(final String inUrl) {
		return new File(sResourcesDirectory, StringUtil.md5(inUrl));
	}

	private CBCognitoResourcesManager() {
		// enforce singleton pattern
	}
	
	/**
	 * JVM class initialisation creates the single instance once, on the first getInstance call.
	 */
	private static final class SingletonHolder {
		private static final CBCognitoResourcesManager INSTANCE = new CBCognitoResourcesManager();
	}
	
	public static final CBCognitoResourcesManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

}
