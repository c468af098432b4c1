/*
 * Loads user collections by ID. Each cached entry is reused when it is less than a day old, saved
 * today and not dirty. All other IDs are fetched with one GetCollectionsParams request. Cached and
 * loaded collections are merged into one array in request order. The array is returned as a List
 * from ArrayUtil.asList, either as the cached value or in place of the response object. Exceptions
 * are logged and returned as an error result.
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
import net.obriro.android.api.cache.model.CBCachedUserCollection;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

public class CBCachingUserCollectionsLoader extends CBCachingApiLoader<List<UserCollection>> {

	/**
	 * Computed once at class initialization from the inherited LOADER_ID_GENERATOR counter.
	 */
	public static final int LOADER_ID = ++LOADER_ID_GENERATOR;
	
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int and widened to long.
	 */
	private static final long MAX_ACCEPTED_CACHE_AGE = 24 * 60 * 60 * 1000;

	public CBCachingUserCollectionsLoader(Context context, GetCollectionsParams params) {
		super(context);
		mParams = params;
	}

	private final GetCollectionsParams mParams;
	
	@Override
	public CBCachingApiLoadResult<List<UserCollection>> loadInBackground() {
		try {
			CBCacheManager cacheManager = CBCacheManager.getInstance();
			String[] collectionIds = mParams.getCollectionIds();
			int numRequested = collectionIds.length;
			// Parallel to collectionIds; null slots are the positions the network load must fill.
			UserCollection[] cachedCollections = new UserCollection[numRequested];
			
			ArrayList<String> uncachedCollectionIds = new ArrayList<String>();
			for (int i = 0; i < numRequested; i++) {
				String collectionId = collectionIds[i];
				UserCollection cachedCollection = null;
				if (cacheManager.hasUserCollection(collectionId)) {
					CBCachedUserCollection collectionToTest = cacheManager.getUserCollection(collectionId);
					
					long cachedTimestamp = collectionToTest.getCachedTimestamp();
					long cacheAgeInMs = System.currentTimeMillis() - cachedTimestamp;
					// An entry passes only if it is young enough, saved on today's date and clean.
					// An entry cached at 23:45 and read at 00:15 is 30 minutes old but fails the
					// date test.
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
			
			HttpResponse<List<UserCollection>> httpResponse = null;
			
			int numToLoad = uncachedCollectionIds.size();
			// Also true for an empty ID array, which yields an empty list and no request.
			if (numToLoad == 0) {
				return new CBCachingApiLoadResult<List<UserCollection>>(ArrayUtil.asList(cachedCollections));
			} else {
				// load the uncached collections
				
				GetCollectionsParams params = new GetCollectionsParams();
				// Only the stale or missing IDs are sent, so the response holds just those
				// collections.
				String[] uncachedCollectionIdsArray = uncachedCollectionIds.toArray(new String[numToLoad]);
				params.setCollectionIds(uncachedCollectionIdsArray);
				
				httpResponse = cacheManager.loadUserCollections(params);
				
				// A null or non-200 response skips the merge and is returned as it is, without the
				// cached collections.
				if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
					List<UserCollection> loadedCollections = httpResponse.getObject();
					
					// merge the loaded collections into the cached collections, replacing null values
					
					for (int i = 0; i < numRequested; i++) {
						if (cachedCollections[i] != null) {
							continue;
						}
						String collectionId = collectionIds[i];
						
						// For [u1, u2] with u1 cached, only u2 is loaded. Slot 1 takes the loaded
						// collection whose ID compares equal, or stays null if the response lacks
						// it.
						for (UserCollection collection : loadedCollections) {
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
			
			return new CBCachingApiLoadResult<List<UserCollection>>(httpResponse);
		} catch (Throwable throwable) {
			// Any cached collections found so far are discarded in favour of the error.
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
			return new CBCachingApiLoadResult<List<UserCollection>>(throwable);
		}
	}

}
