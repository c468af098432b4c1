/*
 * Loads curated collections by ID. Collections that CBCacheManager holds fresh and clean are
 * reused, and a single request fetches the others. Collections gather in an array that follows the
 * requested order. That array is returned as a List, built with ArrayUtil.asList, either as the
 * cached value or as the object of the server response. Any failure, including a null ID array, is
 * caught, logged and returned as an error result.
 */
package net.obriro.android.api.cache.loader;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedCuratedCollection;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

public class CBCachingCuratedCollectionsLoader extends CBCachingApiLoader<List<CuratedCollection>> {

	/**
	 * Set at class initialization from the next value of the inherited LOADER_ID_GENERATOR
	 * counter.
	 */
	public static final int LOADER_ID = ++LOADER_ID_GENERATOR;
	
	/**
	 * 86,400,000 ms (24 h); int arithmetic is enough here because the product stays below 2^31.
	 */
	private static final long MAX_ACCEPTED_CACHE_AGE = 24 * 60 * 60 * 1000;

	public CBCachingCuratedCollectionsLoader(Context context, GetCollectionsParams params) {
		super(context);
		mParams = params;
	}

	private final GetCollectionsParams mParams;
	
	@Override
	public CBCachingApiLoadResult<List<CuratedCollection>> loadInBackground() {
		try {
			CBCacheManager cacheManager = CBCacheManager.getInstance();
			String[] collectionIds = mParams.getCollectionIds();
			int numRequested = collectionIds.length;
			// Slot i belongs to collectionIds[i]; slots left null are the ones the server must
			// fill.
			CuratedCollection[] cachedCollections = new CuratedCollection[numRequested];
			
			ArrayList<String> uncachedCollectionIds = new ArrayList<String>();
			for (int i = 0; i < numRequested; i++) {
				String collectionId = collectionIds[i];
				CuratedCollection cachedCollection = null;
				if (cacheManager.hasCuratedCollection(collectionId)) {
					CBCachedCuratedCollection collectionToTest = cacheManager.getCuratedCollection(collectionId);
					
					long cachedTimestamp = collectionToTest.getCachedTimestamp();
					long cacheAgeInMs = System.currentTimeMillis() - cachedTimestamp;
					// All three tests must pass. An entry saved 2 hours ago on today's date but
					// marked dirty is still refetched, as is one saved at 23:00 yesterday, which
					// is only an hour old at midnight.
					if (cacheAgeInMs < MAX_ACCEPTED_CACHE_AGE && DateUtils.isToday(cachedTimestamp) && !collectionToTest.isDirty()) {
						cachedCollection = collectionToTest;
					}
				}
				
				if (cachedCollection != null) {
					cachedCollections[i] = cachedCollection;
				} else {
					uncachedCollectionIds.add(collectionId);
				}
			}
			
			HttpResponse<List<CuratedCollection>> httpResponse = null;
			
			int numToLoad = uncachedCollectionIds.size();
			// With every collection usable, or no IDs requested, the cached-value constructor is
			// used, so the HttpResponse part of the result is null.
			if (numToLoad == 0) {
				return new CBCachingApiLoadResult<List<CuratedCollection>>(ArrayUtil.asList(cachedCollections));
			} else {
				// load the uncached collections
				
				GetCollectionsParams params = new GetCollectionsParams();
				// The new params carry only the missing IDs, in the order they were met.
				String[] uncachedCollectionIdsArray = uncachedCollectionIds.toArray(new String[numToLoad]);
				params.setCollectionIds(uncachedCollectionIdsArray);
				
				httpResponse = cacheManager.loadCuratedCollections(params);
				
				// The merge runs only on HTTP 200. Any other response, or null, is passed on
				// unchanged and the cached entries are dropped.
				if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
					List<CuratedCollection> loadedCollections = httpResponse.getObject();
					
					// merge the loaded collections into the cached collections, replacing null values
					
					for (int i = 0; i < numRequested; i++) {
						if (cachedCollections[i] != null) {
							continue;
						}
						String collectionId = collectionIds[i];
						
						// Linear scan per missing slot. A match needs compare to return 0, and an
						// unmatched ID leaves its slot null in the final list.
						for (CuratedCollection collection : loadedCollections) {
							if (SafeComparator.STRING.compare(collectionId, collection.getId()) == 0) {
								cachedCollections[i] = collection;
								break;
							}
						}
					}
					
					// the response returned from the load request just includes the newly loaded
					// collections -- replace this with the combined cached/loaded list
					httpResponse.setObject(ArrayUtil.asList(cachedCollections));
				}
			}
			
			return new CBCachingApiLoadResult<List<CuratedCollection>>(httpResponse);
		} catch (Throwable throwable) {
			// Whatever was cached is discarded; the caller receives only the throwable.
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
			return new CBCachingApiLoadResult<List<CuratedCollection>>(throwable);
		}
	}

}
