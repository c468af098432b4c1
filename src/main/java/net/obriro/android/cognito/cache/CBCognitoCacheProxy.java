/*
 * Forwarding cache: every data getter and clear passes straight through to the cache held in
 * mCache. The build methods inherited from the base class therefore work on that delegate's data.
 * Calling setCache swaps the delegate, and every later call sees the new one.
 */
package net.obriro.android.cognito.cache;

import java.util.List;

import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoDynamicCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.cognito.data.CBCognitoPunchcardLocationData;

public class CBCognitoCacheProxy extends CBCognitoCache {
	private CBCognitoCache mCache;

	public CBCognitoCacheProxy() {
		this(null);
	}

	public CBCognitoCacheProxy(CBCognitoCache cache) {
		super();
		mCache = cache;
	}

	public final CBCognitoCache getCache() {
		return mCache;
	}

	/**
	 * There is no null check. The no-arg constructor also leaves the delegate null, so it must be
	 * set before any getter or clear, or those calls throw NullPointerException.
	 */
	public final void setCache(CBCognitoCache cache) {
		mCache = cache;
	}

	@Override
	public List<CBCognitoLocationData> getLocationsData() {
		return mCache.getLocationsData();
	}

	@Override
	public List<CBCognitoCouponData> getCouponsData() {
		return mCache.getCouponsData();
	}

	@Override
	public List<CBCognitoCouponLocationData> getCouponLocationsData() {
		return mCache.getCouponLocationsData();
	}

	@Override
	public List<CBCognitoDynamicCouponLocationData> getDynamicCouponLocationsData() {
		return mCache.getDynamicCouponLocationsData();
	}

	@Override
	public List<CBCognitoPunchcardData> getPunchcardsData() {
		return mCache.getPunchcardsData();
	}

	@Override
	public List<CBCognitoPunchcardLocationData> getPunchcardLocationsData() {
		return mCache.getPunchcardLocationsData();
	}

	@Override
	public void clear() {
		mCache.clear();

	}

}
