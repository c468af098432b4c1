/*
 * Loads one location, using the cached copy unless a reload is forced, the copy is older than a
 * day or not from today, or the location or any of its cached coupons or punchcards is dirty.
 * These checks run in that order and stop at the first one that needs a reload. The cached copy is
 * wrapped as the result before the checks. If a reload then happens, the server response replaces
 * it. An exception keeps any result already built and creates an error result only when none
 * exists.
 */
package net.obriro.android.api.cache.loader;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetLocationParams;

public class CBCachingLocationLoader extends CBCachingApiLoader<Location> {

	public static final int LOADER_ID = ++LOADER_ID_GENERATOR;
	
	private static final long MAX_ACCEPTED_CACHE_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Uses the cache when possible; pass updateCache as true to always reload.
	 */
	public CBCachingLocationLoader(Context context, GetLocationParams params) {
		this(context, params, false);
	}

	public CBCachingLocationLoader(Context context, GetLocationParams params, boolean updateCache) {
		super(context);
		mParams = params;
		mForceCacheUpdate = updateCache;
	}

	private final GetLocationParams mParams;
	private final boolean mForceCacheUpdate;
	
	@Override
	public CBCachingApiLoadResult<Location> loadInBackground() {
		CBCachingApiLoadResult<Location> result = null;
		try {
			CBCacheManager cacheManager = CBCacheManager.getInstance();
			String locationId = mParams.getLocationId();
			// A forced update skips the cache lookup entirely; otherwise the location is loaded
			// only when the cache lacks it.
			boolean doLoad = mForceCacheUpdate;
			if (!doLoad) {
				doLoad = !cacheManager.hasLocation(locationId);
			}
			CBCachedLocation cachedResult = null;
			if (doLoad) {
				// do nothing -- skip all other processing
			} else {
				cachedResult = cacheManager.getLocation(locationId);
				// Built before the staleness checks so that, if a later step throws, the catch
				// still returns this cached result.
				result = new CBCachingApiLoadResult<Location>(cachedResult);
				
				long cachedTimestamp = cachedResult.getCachedTimestamp();
				long cacheAgeInMs = System.currentTimeMillis() - cachedTimestamp;
				// Either test triggers a reload. For example, a copy saved at 23:50 is 20 minutes
				// old at 00:10 but is no longer from today.
				if (cacheAgeInMs >= MAX_ACCEPTED_CACHE_AGE || !DateUtils.isToday(cachedTimestamp)) {
					doLoad = true;
				} else {
					
					doLoad = cachedResult.isDirty();
					// check coupons
					if (!doLoad) {
						Coupon[] coupons = cachedResult.getCoupons();
						final int numCoupons = ArrayUtil.length(coupons);
						if (numCoupons > 0) {
							for (int i = 0; i < numCoupons; i++) {
								Coupon coupon = coupons[i];
								// Only CBCachedCoupon entries can report dirty; a plain Coupon in
								// the array counts as clean.
								boolean dirty = (coupon instanceof CBCachedCoupon) && ((CBCachedCoupon) coupon).isDirty(); 
								if (dirty) {
									doLoad = true;
									break;
								}
							}
						}
					}
					
					if (!doLoad) {
						Punchcard[] punchcards = cachedResult.getPunchcards();
						final int numPunchcards = ArrayUtil.length(punchcards);
						if (numPunchcards > 0) {
							for (int i = 0; i < numPunchcards; i++) {
								Punchcard punchcard = punchcards[i];
								// Same rule as for coupons: only CBCachedPunchcard entries are
								// checked for dirty.
								boolean dirty = (punchcard instanceof CBCachedPunchcard) && ((CBCachedPunchcard) punchcard).isDirty(); 
								if (dirty) {
									doLoad = true;
									break;
								}
							}
						}
					}
				}
			}
			
			if (doLoad) {
				// The response is wrapped whatever its status code, and it replaces the cached
				// result set earlier.
				HttpResponse<Location> httpResponse = cacheManager.loadLocation(mParams);
				result = new CBCachingApiLoadResult<Location>(httpResponse);
			}
		} catch (Throwable throwable) {
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
			// Only an exception thrown before any result was built yields an error result. If
			// loadLocation throws after a stale cached copy was wrapped, that copy is returned.
			if (result == null) {
				result = new CBCachingApiLoadResult<Location>(throwable);
			}
		}
		
		return result;
	}

}
