/*
 * Loads punchcard details by ID. Each ID is checked in CBCacheManager, and an entry is reused if
 * it is under a day old, from today and not dirty. The remaining IDs go out in one
 * GetPunchcardsDetailsParams request. The results are merged back into the positions the caller
 * asked for. A fully cached request never touches the network, and any exception becomes an error
 * result after it is logged.
 */
package net.obriro.android.api.cache.loader;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;

public class CBCachingPunchcardsLoader extends CBCachingApiLoader<Punchcard[]> {

	/**
	 * Set at class initialization by pre-incrementing the inherited LOADER_ID_GENERATOR counter.
	 */
	public static final int LOADER_ID = ++LOADER_ID_GENERATOR;
	
	/**
	 * Maximum age of a reusable entry: 86,400,000 ms, one day.
	 */
	private static final long MAX_ACCEPTED_CACHE_AGE = 24 * 60 * 60 * 1000;

	public CBCachingPunchcardsLoader(Context context, GetPunchcardsDetailsParams params) {
		super(context);
		mParams = params;
	}

	private final GetPunchcardsDetailsParams mParams;
	
	@Override
	public CBCachingApiLoadResult<Punchcard[]> loadInBackground() {
		try {
			CBCacheManager cacheManager = CBCacheManager.getInstance();
			String[] punchcardsIds = mParams.getPunchcardsIds();
			// A null ID array throws here and is reported through the catch block as an error
			// result.
			int numRequested = punchcardsIds.length;
			// Keeps the request order. Cached punchcards go in at once, and null entries are
			// filled after the load.
			Punchcard[] cachedResult = new Punchcard[numRequested];
			
			ArrayList<String> uncachedPunchcardsIds = new ArrayList<String>();
			for (int i = 0; i < numRequested; i++) {
				String punchcardId = punchcardsIds[i];
				Punchcard cachedPunchcard = null;
				if (cacheManager.hasPunchcard(punchcardId)) {
					CBCachedPunchcard punchcardToTest = cacheManager.getPunchcard(punchcardId);
					
					long cachedTimestamp = punchcardToTest.getCachedTimestamp();
					long cacheAgeInMs = System.currentTimeMillis() - cachedTimestamp;
					// Example: cached 3 hours ago today and not dirty, it is reused; cached at
					// 23:00 yesterday and read at 01:00, it is only 2 hours old but isToday
					// rejects it.
					if (cacheAgeInMs < MAX_ACCEPTED_CACHE_AGE && DateUtils.isToday(cachedTimestamp) && !punchcardToTest.isDirty()) {
						cachedPunchcard = punchcardToTest;
					}
				}
				
				if (cachedPunchcard != null) {
					cachedResult[i] = cachedPunchcard;
				} else {
					uncachedPunchcardsIds.add(punchcardId);
				}
			}
			
			HttpResponse<Punchcard[]> httpResponse = null;
			
			int numToLoad = uncachedPunchcardsIds.size();
			if (numToLoad == 0) {
				// Returned through the cached-value constructor, so callers read it with
				// getCachedResult and the response is null.
				return new CBCachingApiLoadResult<Punchcard[]>(cachedResult);
			} else {
				// load the uncached punchcards
				
				GetPunchcardsDetailsParams params = new GetPunchcardsDetailsParams();
				String[] uncachedPunchcardIdsArray = uncachedPunchcardsIds.toArray(new String[numToLoad]);
				params.setPunchcardsIds(uncachedPunchcardIdsArray);
				
				httpResponse = cacheManager.loadPunchcards(params);
				
				// Without a 200 response nothing is merged, and the result carries that response
				// (possibly null) and no cached punchcards.
				if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
					Punchcard[] loadedPunchcards = httpResponse.getObject();
					
					// merge the loaded punchcards into the cached punchcards, replacing null values
					
					for (int i = 0; i < numRequested; i++) {
						if (cachedResult[i] != null) {
							continue;
						}
						String punchcardId = punchcardsIds[i];
						
						// Example: request [p1, p2, p3] with p2 cached, so [p1, p3] are loaded;
						// each null slot takes the loaded punchcard whose ID compares equal, and a
						// punchcard the server omits stays null.
						for (Punchcard punchcard : loadedPunchcards) {
							if (SafeComparator.STRING.compare(punchcardId, punchcard.getId()) == 0) {
								cachedResult[i] = punchcard;
								break;
							}
						}
					}
					
					// the response returned from the load request just includes the newly loaded
					// punchcards -- replace this with the combined cached/loaded list
					httpResponse.setObject(cachedResult);
				}
			}
			
			return new CBCachingApiLoadResult<Punchcard[]>(httpResponse);
		} catch (Throwable throwable) {
			// Partial cached results are lost; the caller gets only the error.
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
			return new CBCachingApiLoadResult<Punchcard[]>(throwable);
		}
	}

}
