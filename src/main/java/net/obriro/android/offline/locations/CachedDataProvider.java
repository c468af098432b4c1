/*
 * Serves locations, coupons and punchcards from the cache manager as the lower-priority tier of
 * the offline lookup. Location reads pass through isValidLocation, which drops entries that have
 * no timestamp, are a day or more old, or were stored on an earlier calendar day. Coupons,
 * punchcards and shopping-list updates go straight to the cache manager. With priority 1 against
 * the Cognito provider's 2, CBOfflineManager keeps a cached object only when no Cognito copy with
 * the same id was found.
 */
package net.obriro.android.offline.locations;

import android.text.format.DateUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.offline.model.CBOfflinePunchcard;

/**
 * Provider of location objects from the {@link CBCacheManager} backend.
 *
 */
public final class CachedDataProvider implements OfflineDataProvider {

	/**
	 * Maximum age in milliseconds of cached location data that is still considered valid.
	 */
	private static final long CACHE_TTL = DateUtils.DAY_IN_MILLIS;
	/**
	 * Lower than CognitoDataProvider's 2, so in CBOfflineManager's merge a cached copy never
	 * replaces a Cognito copy of the same id.
	 */
	private static final int PRIORITY = 1;
	
	private final CBCacheManager mCacheManager;
	
	public CachedDataProvider() {
		mCacheManager = CBCacheManager.getInstance();
	}
	
	/**
	 * No preloading; this provider only serves already cached data.
	 */
	final public void preloadData() {
		
	}
	
	/**
	 * Check if the location cache is fresh.
	 * @param location location to check data against
	 * @return true if ok to use data in location, false otherwise
	 */
	private static final boolean isValidLocation(final CBCachedLocation location) {
		// A null location maps to timestamp 0, which the next check rejects, so callers need no
		// null test of their own.
		final long cachedTimestamp = location != null ? location.getCachedTimestamp() : 0;
		// Both age and date must pass: stored at 23:00 and read at 01:00 the next day, the age is
		// two hours, under CACHE_TTL, yet isToday is false, so the entry is rejected.
		return cachedTimestamp != 0 &&
				System.currentTimeMillis() - cachedTimestamp < CACHE_TTL &&
				DateUtils.isToday(cachedTimestamp);
	}
	
	@Override
	public final int getPriority() {
		return PRIORITY;
	}

	@Override
	public final CBOfflineLocation getLocation(final String id) {
		final CBCachedLocation location = mCacheManager.getLocation(id);
		if (!isValidLocation(location)) {
			return null;
		}
		// The count is attached only after the location passed validation, and is written onto the
		// object the cache manager returned.
		location.setOrganizationLocationsCount(mCacheManager.getOrganizationLocationsCount(location.getOrganizationId()));
		return location;
	}
	
	@Override
	public final Collection<? extends CBOfflineLocation> getLocations() {
		final List<CBCachedLocation> locations = mCacheManager.getLocations();
		if (locations == null || locations.size() == 0) {
			return null;
		}
		
		// Stale entries are removed through the iterator, which avoids a
		// ConcurrentModificationException while walking the list.
		final Iterator<CBCachedLocation> it = locations.iterator();
		CBCachedLocation location;
		while (it.hasNext()) { 
			location = it.next();
			if (!isValidLocation(location)) {
				it.remove();
			}
		}
		
		// If every entry was stale, the emptied list becomes null, the same result as an empty
		// list from the cache manager.
		return locations.size() <= 0 ? null : locations;
	}

	@Override
	public final Collection<? extends CBOfflineLocation> getOrganizationLocations(final String id) {
		final List<CBCachedLocation> locations = mCacheManager.getOrganizationLocations(id);
		if (locations == null || locations.size() == 0) {
			return null;
		}
		final Iterator<CBCachedLocation> it = locations.iterator();
		CBCachedLocation location;
		while (it.hasNext()) { 
			location = it.next();
			if (!isValidLocation(location)) {
				it.remove();
			}
		}
		return locations.size() <= 0 ? null : locations;	
	}

	@Override
	public final Collection<? extends CBCachedCoupon> getCoupons(final String[] couponIds) {
		// Unlike the location methods, coupons and punchcards get no freshness check here.
		return mCacheManager.getCoupons(couponIds);
	}
	
	@Override
	public final Collection<? extends CBOfflinePunchcard> getPunchcards(final String[] punchcardIds) {
		return mCacheManager.getPunchcards(punchcardIds);
	}

	@Override
	public final void updateShoppingList(final String shoppinglistId, final String shoppinglistItemId,
			final String data) {
		mCacheManager.updateShoppingList(shoppinglistId, shoppinglistItemId, data);
	}
	
}
