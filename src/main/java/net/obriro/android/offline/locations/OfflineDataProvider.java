package net.obriro.android.offline.locations;

import java.util.Collection;

import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.offline.model.CBOfflinePunchcard;

/**
 * Source of offline data that CBOfflineManager merges by id. Implementations return null when
 * nothing is found or valid, and the manager treats null and empty results alike. The manager
 * calls setPriority on returned objects, so those objects are changed.
 */
public interface OfflineDataProvider {

	/**
	 * Perform whatever caching must be done for the provider. (eg preloading data from backend).
	 */
	public abstract void preloadData();

	/**
	 * Get the priority of this provider. 
	 * A higher value wins when the same data is found in several providers.
	 * @return the priority of this provider in the offline hierarchy
	 */
	public abstract int getPriority();

	/**
	 * Get a location by id.
	 * @param id id of location to find
	 * @return the location resource found in the cache/preloaded data, otherwise null if not found or not valid
	 */
	public abstract CBOfflineLocation getLocation(String id);

	/**
	 * Get all locations. 
	 * @return a collection of locations
	 */
	public abstract Collection<? extends CBOfflineLocation> getLocations();

	/**
	 * Get all locations for an organization.
	 * @param id id of organization to find locations for
	 * @return a collection of locations
	 */
	public abstract Collection<? extends CBOfflineLocation> getOrganizationLocations(final String id);

	/**
	 * Get coupons by id.
	 * @param couponIds ids of the coupons to get
	 * @return a collection of coupons
	 */
	public abstract Collection<? extends CBOfflineCoupon> getCoupons(final String[] couponIds);

	/**
	 * Get punchcards.
	 * @param punchcardIds ids of the punchcards to get
	 * @return a collection of punchcards
	 */
	public abstract Collection<? extends CBOfflinePunchcard> getPunchcards(final String[] punchcardIds);

	/**
	 * Update shopping list with new row.
	 * @param shoppinglistId id of list item is in
	 * @param shoppinglistItemId id of item to update
	 * @param data what to update the item with
	 */
	public abstract void updateShoppingList(final String shoppinglistId, final String shoppinglistItemId,
			final String data);

}
