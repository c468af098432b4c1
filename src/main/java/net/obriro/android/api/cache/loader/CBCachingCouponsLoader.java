/*
 * Loads coupons by ID. Coupons that CBCacheManager holds fresh and clean are used directly, and
 * only the rest are requested from the server. Results are kept in an array in request order. When
 * nothing needs loading, that array is returned as a cached result. Otherwise the server response
 * is rewritten to hold the merged array. Any exception is logged and returned as an error result.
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
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.requests.params.GetCouponsParams;

public class CBCachingCouponsLoader extends CBCachingApiLoader<Coupon[]> {

	/**
	 * Set once, when this class is initialized, by pre-incrementing the inherited
	 * LOADER_ID_GENERATOR counter.
	 */
	public static final int LOADER_ID = ++LOADER_ID_GENERATOR;
	
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in int before it is
	 * widened to long.
	 */
	private static final long MAX_ACCEPTED_CACHE_AGE = 24 * 60 * 60 * 1000;

	public CBCachingCouponsLoader(Context context, GetCouponsParams params) {
		super(context);
		mParams = params;
	}

	private final GetCouponsParams mParams;
	
	@Override
	public CBCachingApiLoadResult<Coupon[]> loadInBackground() {
		try {
			CBCacheManager cacheManager = CBCacheManager.getInstance();
			String[] couponIds = mParams.getCouponIds();
			int numRequested = couponIds.length;
			// Indexed like couponIds, so the merged result keeps the caller's order; a null slot
			// marks a coupon still to load.
			Coupon[] cachedResult = new Coupon[numRequested];
			
			ArrayList<String> uncachedCouponIds = new ArrayList<String>();
			for (int i = 0; i < numRequested; i++) {
				String couponId = couponIds[i];
				Coupon cachedCoupon = null;
				if (cacheManager.hasCoupon(couponId)) {
					CBCachedCoupon couponToTest = cacheManager.getCoupon(couponId);
					
					long cachedTimestamp = couponToTest.getCachedTimestamp();
					long cacheAgeInMs = System.currentTimeMillis() - cachedTimestamp;
					// Age alone is not enough. A coupon cached at 23:30 yesterday is one hour old
					// at 00:30 but fails isToday, so it is reloaded.
					if (cacheAgeInMs < MAX_ACCEPTED_CACHE_AGE && DateUtils.isToday(cachedTimestamp) && !couponToTest.isDirty()) {
						cachedCoupon = couponToTest;
					}
				}
				
				if (cachedCoupon != null) {
					cachedResult[i] = cachedCoupon;
				} else {
					uncachedCouponIds.add(couponId);
				}
			}
			
			HttpResponse<Coupon[]> httpResponse = null;
			
			int numToLoad = uncachedCouponIds.size();
			// An empty ID array also ends here, giving an empty cached result without a request.
			if (numToLoad == 0) {
				return new CBCachingApiLoadResult<Coupon[]>(cachedResult);
			} else {
				// load the uncached coupons
				
				GetCouponsParams params = new GetCouponsParams();
				String[] uncachedCouponIdsArray = uncachedCouponIds.toArray(new String[numToLoad]);
				params.setCouponIds(uncachedCouponIdsArray);
				
				httpResponse = cacheManager.loadCoupons(params);
				
				// On a null or non-200 response nothing is merged, and that response is returned
				// without the cached coupons.
				if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
					Coupon[] loadedCoupons = httpResponse.getObject();
					
					// merge the loaded coupons into the cached coupons, replacing null values
					
					for (int i = 0; i < numRequested; i++) {
						if (cachedResult[i] != null) {
							continue;
						}
						String couponId = couponIds[i];
						
						// Example: with [a, b, c] requested and only a fresh, the array starts as
						// [a, null, null]; loading [b, c] fills slots 1 and 2 by ID, and an ID
						// missing from the response leaves its slot null.
						for (Coupon coupon : loadedCoupons) {
							if (SafeComparator.STRING.compare(couponId, coupon.getId()) == 0) {
								cachedResult[i] = coupon;
								break;
							}
						}
					}
					
					// the response returned from the load request just includes the newly loaded
					// coupons -- replace this with the combined cached/loaded list
					httpResponse.setObject(cachedResult);
				}
			}
			
			return new CBCachingApiLoadResult<Coupon[]>(httpResponse);
		} catch (Throwable throwable) {
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
			return new CBCachingApiLoadResult<Coupon[]>(throwable);
		}
	}

}
