/*
 * Serves locations, coupons and punchcards built from the Cognito manager's cache, the preloaded
 * tier that wins with priority 2 in CBOfflineManager's merge. Each method fetches the cache from
 * the manager on every call and returns null when there is none. preloadData finds the hard cache,
 * either directly or inside a cache proxy, and calls populate on it. Shopping-list updates are
 * ignored by this provider.
 */
package net.obriro.android.offline.locations;

import java.util.Collection;

import net.obriro.android.cognito.CBCognitoManager;
import net.obriro.android.cognito.cache.CBCognitoCache;
import net.obriro.android.cognito.cache.CBCognitoCacheProxy;
import net.obriro.android.cognito.cache.CBCognitoHardCache;
import net.obriro.android.cognito.model.CBCognitoLocation;
import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.offline.model.CBOfflinePunchcard;

public final class CognitoDataProvider implements OfflineDataProvider {

	private static final int PRIORITY = 2;
	
	private final CBCognitoManager mCognitoManager;
	
	public CognitoDataProvider() {
		mCognitoManager = CBCognitoManager.getInstance();
	}
	
	/**
	 * Populate the hard cache, also when it is wrapped in a cache proxy.
	 */
	@Override
	final public void preloadData() {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();
		if (cognitoCache != null) {
			CBCognitoHardCache hardCache = null;
			
			// Only one proxy layer is unwrapped; a proxy holding another proxy, or any other cache
			// type, leaves hardCache null, so nothing is populated.
			if (cognitoCache instanceof CBCognitoHardCache) {
				hardCache = (CBCognitoHardCache)cognitoCache;
			} else if (cognitoCache instanceof CBCognitoCacheProxy) {
				final CBCognitoCache locToCacheCache = ((CBCognitoCacheProxy)cognitoCache).getCache();
				if (locToCacheCache != null && locToCacheCache instanceof CBCognitoHardCache) {
					hardCache = (CBCognitoHardCache)locToCacheCache;
				}
			}
			if (hardCache != null) {
				hardCache.populate();
			}
			
		} 
	}

	@Override
	public final int getPriority() {
		// Higher than CachedDataProvider's 1, so Cognito data replaces cached data for the same id
		// regardless of which provider answered first.
		return PRIORITY;
	}
	
	@Override
	public final CBOfflineLocation getLocation(final String id) {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();		
		final CBCognitoLocation location = cognitoCache != null ? cognitoCache.buildLocation(id, true) : null;
		if (location != null) {
			// cognitoCache cannot be null here, because location is null whenever the cache is
			// absent; the count comes from the same cache the location was built from.
			location.setOrganizationLocationsCount(cognitoCache.getOrganizationLocationsCount(location.getOrganizationId()));
		}
		return location;
	}
	
	@Override
	public final Collection<? extends CBOfflineLocation> getLocations() {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();
		return cognitoCache != null ? cognitoCache.buildLocations() : null;
	}
	
	@Override
	public final Collection<? extends CBOfflineLocation> getOrganizationLocations(final String id) {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();
		return cognitoCache != null ? cognitoCache.buildLocations(id, false) : null;
	}

	@Override
	public final Collection<? extends CBOfflineCoupon> getCoupons(final String[] couponIds) {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();
		return cognitoCache != null ? cognitoCache.buildCoupons(couponIds, true) : null;
	}
	
	@Override
	public Collection<? extends CBOfflinePunchcard> getPunchcards(final String[] punchcardIds) {
		final CBCognitoCache cognitoCache = mCognitoManager.getCache();		
		return cognitoCache != null ? cognitoCache.buildPunchcards(punchcardIds, true) : null;
	}

	/**
	 * Does nothing, so when CBOfflineManager sends an update to every provider, only the cached
	 * tier acts on it.
	 */
	@Override
	public final void updateShoppingList(final String shoppinglistId, final String shoppinglistItemId, final String data) {

	}
	
}
