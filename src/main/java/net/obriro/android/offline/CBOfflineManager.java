package net.obriro.android.offline;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.obriro.android.offline.locations.CachedDataProvider;
import net.obriro.android.offline.locations.CognitoDataProvider;
import net.obriro.android.offline.locations.OfflineDataProvider;
import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.offline.model.CBOfflinePunchcard;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;

/**
 * Manager for CB location data which may be loaded from cache or persistent storage.
 * Supports a tiered loading hierarchy, currently:
 * 		cognito 
 * 		cache
 * 
 * Cognito data is the preloaded CB data. Cache data is whatever was loaded in the app's lifecycle, but may be
 * stale.
 * 
 * Every lookup queries all providers and keeps the data from the highest priority provider
 * that returned it.
 *
 */
public final class CBOfflineManager  {
	
	// Lazy singleton initialization on demand
	private static final class SingletonHolder {
		/**
		 * The holder class is initialised only on the first getInstance() call, and JVM class
		 * initialisation creates the single instance exactly once, even across threads.
		 */
		private static final CBOfflineManager INSTANCE = new CBOfflineManager();
	}
	/**
	 * Return an instance.
	 */
	public static final CBOfflineManager getInstance() {		
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Array order decides only ties. Which provider wins comes from getPriority(): Cognito is 2
	 * and cached is 1. On equal priority the earlier provider here wins, because every merge below
	 * compares with a strict less-than.
	 */
	private final OfflineDataProvider[] mOfflineDataProviders = {
			new CognitoDataProvider(),
			new CachedDataProvider(),
	};
	
	////////////////
	
	/**
	 * Constructs singleton.
	 */
	private CBOfflineManager() {}
	
	// ===========================================================
    // i/api
	// ===========================================================
	
	/**
	 * Preload the dataset of every provider.
	 */
	public final void preloadData() {
		// Cognito populates its hard cache here. The cached provider does nothing.
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			provider.preloadData();
		}
	}
	
	/**
	 * Find a location by id.
	 * @param id the unique id of the location
	 */
	public final CBOfflineLocation getLocation(final String id) {
		// Stays null when no provider has the id. Callers must handle a null result.
		CBOfflineLocation retrievedLocation = null;
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			// Search for object in providers starting with highest tiered provider first
			final CBOfflineLocation location = provider.getLocation(id);
			if (location != null) {
				final int priority = provider.getPriority();
				// With strict less-than, a later provider of equal priority never replaces an
				// earlier one. Example: Cognito (2) answers first, so cached (1) is ignored.
				if (retrievedLocation == null || retrievedLocation.getPriority() < priority) {
					// Only assign location data from higher priority providers
					location.setPriority(priority);
					// The winning priority is written onto the provider's own object, so that
					// object carries the priority of the last lookup that chose it.
					retrievedLocation = location;
				}
			}
		}
		return retrievedLocation;
	}
	
	/**
	 * Get all locations in cache. 
	 * Current algorithm uses the higher tiered provider when the same location is found in multiple providers.
	 */
	public final Collection<CBOfflineLocation> getLocations() {
		// Keyed by location id, so each id appears at most once. If one provider returns the same
		// id twice, the first copy is kept, because its stored priority equals the provider's.
		final Map<String, CBOfflineLocation> locationsLookup = new HashMap<String, CBOfflineLocation>();
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			final Collection<? extends CBOfflineLocation> locations = provider.getLocations();
			// Null and empty results from a provider are both skipped.
			if (locations != null && locations.size() > 0) {
				final int priority = provider.getPriority();
				for (CBOfflineLocation location: locations) {
					final String locationId = location.getId();
					final CBOfflineLocation preexistingLocation = locationsLookup.get(locationId);
					// Overwrite location data only if this provider is higher tiered or the location
					// was never set yet
					if (preexistingLocation == null || preexistingLocation.getPriority() < priority) {
						location.setPriority(priority);
						locationsLookup.put(locationId, location);
					}
				}
			}
		}

		// An empty merge returns null, not an empty collection.
		if (locationsLookup.size() == 0) {
			return null;
		}		
		
		// values() is a view backed by the map and is returned without copying. GeoUtils.distance
		// runs on every merged location before return.
		final Collection<CBOfflineLocation> result = locationsLookup.values();
		GeoUtils.distance(result);
		return result;
	}
	
	/**
	 * Get locations for an organization. 
	 * Current algorithm uses the higher tiered provider when the same location is found in multiple providers.
	 * @param organizationId the unique id of the organization to find locations for
	 * @return a collection of locations, or null if none were found
	 */
	public final Collection<CBOfflineLocation> getOrganizationLocations(final String organizationId) {
		// An organization id of length 0 returns null without asking any provider.
		if (StringUtil.length(organizationId) == 0) {
			return null;
		}
		
		final Map<String, CBOfflineLocation> locationsLookup = new HashMap<String, CBOfflineLocation>();
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			final Collection<? extends CBOfflineLocation> locations = provider.getOrganizationLocations(organizationId);
			// Same merge as getLocations(), by location id, with a strict priority comparison.
			if (locations != null && locations.size() > 0) {
				final int priority = provider.getPriority();
				for (CBOfflineLocation location: locations) {
					final String locationId = location.getId();
					final CBOfflineLocation preexistingLocation = locationsLookup.get(locationId);
					// Overwrite location data only if this provider is higher tiered or the location
					// was never set yet
					if (preexistingLocation == null || preexistingLocation.getPriority() < priority) {
						location.setPriority(priority);
						locationsLookup.put(locationId, location);
					}
				}
			}
		}

		// Null rather than empty when no provider has locations for the organization.
		if (locationsLookup.size() == 0) {
			return null;
		}
		
		final Collection<CBOfflineLocation> result = locationsLookup.values();
		GeoUtils.distance(result);
		return result;
	}
	
	/**
	 * Get coupons in cache.
	 * Current algorithm uses the higher tiered provider when the same coupon is found in multiple providers.
	 */
	public final Collection<CBOfflineCoupon> getCoupons(final String[] couponIds) {
		// A zero-length id array returns null before any provider is queried.
		if (ArrayUtil.length(couponIds) == 0) {
			return null;
		}

		// Same tiered merge by id as for locations. Unlike locations, no distance step runs on
		// coupons.
		final Map<String, CBOfflineCoupon> couponLookup = new HashMap<String, CBOfflineCoupon>();
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			final Collection<? extends CBOfflineCoupon> coupons = provider.getCoupons(couponIds);
			if (coupons != null && coupons.size() > 0) {
				final int priority = provider.getPriority();
				for (CBOfflineCoupon coupon: coupons) {
					final String couponId = coupon.getId();
					
					final CBOfflineCoupon preexistingCoupon = couponLookup.get(couponId);
					// Overwrite coupon data only if this provider is higher tiered or the coupon
					// was never set yet
					if (preexistingCoupon == null || preexistingCoupon.getPriority() < priority) {
						coupon.setPriority(priority);
						couponLookup.put(couponId, coupon);
					}
				}
			}
		}

		// Null when no provider returned any of the requested coupons.
		if (couponLookup.size() == 0) {
			return null;
		}
		
		final Collection<CBOfflineCoupon> result = couponLookup.values();
		return result;
	}
	
	/**
	 * Get punchcards in cache.
	 * Current algorithm uses the higher tiered provider when the same punchcard is found in multiple providers.
	 */
	public final Collection<CBOfflinePunchcard> getPunchcards(final String[] punchcardIds) {
		// A zero-length id array returns null without querying providers.
		if (ArrayUtil.length(punchcardIds) == 0) {
			return null;
		}
		
		final Map<String, CBOfflinePunchcard> punchcardLookup = new HashMap<String, CBOfflinePunchcard>();
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			final Collection<? extends CBOfflinePunchcard> punchcards = provider.getPunchcards(punchcardIds);
			if (punchcards != null && punchcards.size() > 0) {
				final int priority = provider.getPriority();
				for (CBOfflinePunchcard punchcard: punchcards) {
					final String punchcardId = punchcard.getId();
					final CBOfflinePunchcard preexistingPunchcard = punchcardLookup.get(punchcardId);
					// Overwrite punchcard data only if this provider is higher tiered or the punchcard
					// was never set yet
					if (preexistingPunchcard == null || preexistingPunchcard.getPriority() < priority) {
						punchcard.setPriority(priority);
						punchcardLookup.put(punchcardId, punchcard);
					}
				}
			}
		}

		// Null when nothing matched in any provider.
		if (punchcardLookup.size() == 0) {
			return null;
		}
		
		final Collection<CBOfflinePunchcard> result = punchcardLookup.values();
		return result;
	}
	
	/**
	 * Update shopping list item with info.
	 * Needs to be sent into every provider since the info might exist in any of them.
	 * @param shoppinglistId id of list item is in
	 * @param shoppinglistItemId id of item to update
	 * @param data what to update the row with
	 */
	public final void updateShoppingList(final String shoppinglistId, final String shoppinglistItemId, final String data) {
		// Only the two ids are checked. The data value is passed on unchecked, whatever it is.
		if (StringUtil.length(shoppinglistId) == 0 || StringUtil.length(shoppinglistItemId) == 0) {
			return;
		}
		
		// Every provider is called, including the Cognito one, which ignores updates.
		for (OfflineDataProvider provider: mOfflineDataProviders) {
			// Send update to all providers, since the data could exist in any of them.
			provider.updateShoppingList(shoppinglistId, shoppinglistItemId, data);
		}

	}	
}
