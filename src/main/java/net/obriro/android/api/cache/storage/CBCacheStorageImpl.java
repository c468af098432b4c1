/*
 * Declares the contract for a local cache of five kinds of record (locations, user collections,
 * curated collections, coupons and punchcards), each looked up by a string ID. Each kind has the
 * same get, put, has and delete operations, and most kinds also have a bulk get that takes an
 * array of IDs. Locations can also be listed and counted per organization. Across all kinds,
 * callers can expire entries older than a cutoff, attach a coupon at a location to a list, or wipe
 * everything.
 */
package net.obriro.android.api.cache.storage;

import java.util.List;

import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedCuratedCollection;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.cache.model.CBCachedUserCollection;

/**
 * Only the method signatures are given here, so results for an unknown ID or an empty ID array
 * depend on the implementing class.
 */
public interface CBCacheStorageImpl {	
    
	public CBCachedLocation getLocation(String locationId);
	public List<CBCachedLocation> getOrganizationLocations(String organizationId);
	public int getOrganizationLocationsCount(String organizationId);
	public void putLocation(CBCachedLocation location);
	public boolean hasLocation(String locationId);
	public void deleteLocation(String locationId);
	/**
	 * Returns the cached time of one location as a long, for callers that decide whether the entry
	 * is stale.
	 */
	public long getLocationCacheTimestamp(String locationId);
	public int countLocations();
	public List<CBCachedLocation> getLocations();
	
	public List<CBCachedUserCollection> getUserCollections(String[] collectionIds);
	public CBCachedUserCollection getUserCollection(String collectionId);
	public void putUserCollection(CBCachedUserCollection collection);
	public boolean hasUserCollection(String collectionId);
	public void deleteUserCollection(String collectionId);
	
	public List<CBCachedCuratedCollection> getCuratedCollections(String[] collectionIds);
	public CBCachedCuratedCollection getCuratedCollection(String collectionId);
	public void putCuratedCollection(CBCachedCuratedCollection collection);
	public boolean hasCuratedCollection(String collectionId);
	public void deleteCuratedCollection(String collectionId);
	
	public List<CBCachedCoupon> getCoupons(String[] couponIds);
	public CBCachedCoupon getCoupon(String couponId);
	public void putCoupon(CBCachedCoupon coupon);
	public boolean hasCoupon(String couponId);
	public void deleteCoupon(String couponId);
	
	public List<CBCachedPunchcard> getPunchcards(String[] punchcardIds);
	/**
	 * Returns a list even though it takes a single ID, unlike getPunchcard, which returns one
	 * record for an ID.
	 */
	public List<CBCachedPunchcard> getPunchcardsWithPunchcardId(String punchcardID);
	public CBCachedPunchcard getPunchcard(String punchcardId);
	public void putPunchcard(CBCachedPunchcard punchcard);
	public boolean hasPunchcard(String punchcardId);
	public void deletePunchcard(String punchcardId);
	
	/**
	 * The cutoff is a long, the same type as the location timestamp above, so callers pass values
	 * on that scale.
	 */
	public void cleanUp(long expireBefore);
	/**
	 * Takes three separate IDs rather than cached objects, so a link can be updated without
	 * loading the coupon or the location.
	 */
	public void updateShoppingList(String coupon_id, String location_id, String list_id);
	public void clear();

}
