/*
 * Keeps a process-wide cache of locations, coupons, punchcards and curated and user collections on
 * top of a storage backend, filled from API calls. Each load method calls the API manager and
 * wraps every returned model in its cached subtype. It stores the wrappers and returns the
 * original HTTP response. API errors propagate to the caller, while errors during storage are
 * logged and swallowed. Get, has, delete and list calls pass straight through to storage. The
 * first call to getInstance runs a TTL cleanup, and scheduleCleanup arms a one-shot alarm whose
 * receiver runs that same cleanup later.
 */
package net.obriro.android.api.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.util.Calendar;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedCuratedCollection;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.cache.model.CBCachedUserCollection;
import net.obriro.android.api.cache.storage.CBCacheStorageImpl;
import net.obriro.android.api.cache.storage.db.CBDatabaseCacheStorageImpl;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.params.GetCouponsParams;
import net.obriro.sdk.requests.params.GetLocationParams;
import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;

public final class CBCacheManager {

	/**
	 * Cache lifetime of 24 hours in milliseconds (86,400,000). It is passed to storage cleanup and
	 * used by isLocationValid.
	 */
	public static final long TTL = 1000l * 60l * 60l * 24l;

	private final Context mContext;

	private final AlarmManager mAlarmManager;

	private final CBApiManager mApiManager;

	private final CBCacheStorageImpl mStorage;

	/**
	 * Runs inside the holder's class initialization, so the first getInstance call also performs
	 * the storage cleanup in initialize on the calling thread.
	 */
	private CBCacheManager() {
		mContext = CBApplication.getInstance();
		mApiManager = CBApiManager.getInstance();
		mStorage = CBDatabaseCacheStorageImpl.getInstance();
		mAlarmManager =(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		initialize();
	}

	/**
	 * The instance is created lazily on the first call. JVM class initialization ensures that only
	 * one instance is built, even when several threads call at once.
	 */
	public static final CBCacheManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private final void initialize() {
		cleanUp();
	}

	/**
	 * Computes the next occurrence of the preferred daily time, given in minutes after midnight,
	 * and arms a single non-repeating RTC alarm for it. For example, 390 minutes gives 06:30. At
	 * 08:00 that time has already passed today, so the alarm is set for 06:30 tomorrow. Nothing
	 * here repeats the alarm, so it fires once per call.
	 */
	public final void scheduleCleanup() {
		final CBPreferencesManager pm = CBPreferencesManager.getInstance();
		final int dailyAlarmTimeInMinutes = pm.getDailyAlarmTimeInMinutes();
		final int hour = dailyAlarmTimeInMinutes / 60;
		final int minutes = dailyAlarmTimeInMinutes % 60;

		Intent intent = new Intent(mContext, CBCleanCacheAlarmReceiver.class);

		// The intent and request code 0 are the same on every call, so the PendingIntent matches
		// earlier ones and the cancel below removes any alarm already pending. Android 12 (S) and
		// later require an explicit mutability flag.
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, pendingIntentFlags);

		mAlarmManager.cancel(pendingIntent);

		final long currentTime = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTime);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// A target equal to the current millisecond is not moved to the next day; only a strictly
		// earlier time is.
		if (cal.getTimeInMillis() < currentTime) {
			// advance day
			cal.add(Calendar.DATE, 1);
		}

		mAlarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	public final int getOrganizationLocationsCount(final String organizationId) {
		return mStorage.getOrganizationLocationsCount(organizationId);
	}

	/**
	 * Fetches a location, then refreshes its embedded coupons and punchcards with detail requests
	 * by id, replacing matched entries in the location's own arrays. The location is cached only
	 * when at least one redeemable coupon or punched card came back. The returned response is the
	 * original one, and its object reflects these replacements.
	 */
	public final HttpResponse<Location> loadLocation(final GetLocationParams params)						throws Throwable {
		HttpResponse<Location> res = mApiManager.getLocation(params);
		Location loc = res.getObject();

		int numPromosFetched = 0;
		int numPunchcardsFetched = 0;

		if (loc != null) {

			Coupon[] promos = loc.getCoupons();
			int numCoupons = ArrayUtil.length(promos);
			if (numCoupons > 0) {
				String[] ids = new String[numCoupons];
				for (int k = 0; k < numCoupons; k++) {
					Coupon promo = promos[k];
					String id = promo.getId();
					ids[k] = id;
				}

				GetCouponsParams cParams = new GetCouponsParams();
				cParams.setCouponIds(ids);
				HttpResponse<Coupon[]> cRes = mApiManager.getCoupons(cParams);
				Coupon[] couponResults = cRes.getObject();

				// Detailed coupons are used only when the count matches the ids requested. For
				// example, if 3 ids are sent and 2 come back, the embedded coupons stay as they
				// were and numPromosFetched stays 0.
				if ((couponResults != null) && (couponResults.length == ids.length)) {
					for (int k = 0; k < couponResults.length; k++) {
						Coupon newPromo = couponResults[k];
						for (int index = 0; index < promos.length; index++) {
							Coupon promo = promos[index];

							// Matches by id. The list id and popular flag are carried over from
							// the embedded coupon, and the new flag comes from the location. A
							// result with no matching id is not placed in the array, but it still
							// counts if it is redeemable.
							if (SafeComparator.STRING.compare(	newPromo.getId(), promo.getId()) == 0) {
								newPromo.setListId(promo.getListId());
								newPromo.setIsPopular(promo.isPopular());
								newPromo.setIsNew(loc.isNew());
								promos[index] = newPromo;
								break;
							}
						}
						if (newPromo.isRedeemable()) {
							numPromosFetched++;
						}
					}
					loc.setCoupons(promos);
				}

			}

			Punchcard[] punchcards = loc.getPunchcards();
			int numPunchcards = ArrayUtil.length(punchcards);
			if (numPunchcards > 0) {
				String[] ids = new String[numPunchcards];
				for (int k = 0; k < numPunchcards; k++) {
					Punchcard pc = punchcards[k];
					String id = pc.getId();
					ids[k] = id;
				}

				GetPunchcardsDetailsParams pParams = new GetPunchcardsDetailsParams();
				pParams.setPunchcardsIds(ids);
				HttpResponse<Punchcard[]> cRes = mApiManager
						.getPunchcardsDetails(pParams);
				Punchcard[] cardResults = cRes.getObject();

				// Same count rule as for coupons. Here a card counts toward caching only when it
				// has at least one punch.
				if (ArrayUtil.length(cardResults) == ids.length) {
					for (int k = 0; k < cardResults.length; k++) {
						Punchcard newCard = cardResults[k];
						for (int index = 0; index < punchcards.length; index++) {
							Punchcard card = punchcards[index];

							if (SafeComparator.STRING.compare(	newCard.getId(),card.getId()) == 0) {
								punchcards[index] = newCard;
								break;
							}
						}
						if (newCard.getPunches() > 0) {
							numPunchcardsFetched++;
						}
					}
					loc.setPunchcards(punchcards);
				}

			}

			// For example, 2 redeemable coupons and 0 punched cards give 2, so the location is
			// cached. A total of 0 writes nothing. A storage failure is logged and the response is
			// still returned.
			if ((numPromosFetched + numPunchcardsFetched) > 0) {
				try {
					putLocation(loc);
				} catch (Throwable t) {
					Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
				}
			}
		}
		return res;
	}

	/**
	 * Wraps the location and each nested coupon and punchcard in its cached subtype, using one
	 * timestamp for all of them. Only inputs that are not already cached types are stamped and
	 * marked clean. The nested arrays are replaced by new arrays of wrappers before the location
	 * is stored.
	 */
	public final void putLocation(final Location location) {
		final long cachedTimestamp = System.currentTimeMillis();
		final CBCachedLocation cachedLocation = new CBCachedLocation(location);
		if (!(location instanceof CBCachedLocation)) {
			cachedLocation.setCachedTimestamp(cachedTimestamp);
			cachedLocation.setDirty(false);
		}
		Coupon[] promos = cachedLocation.getCoupons();
		int numCoupons = ArrayUtil.length(promos);
		if (numCoupons > 0) {
			Coupon[] newPromos = new Coupon[numCoupons];
			for (int index = 0; index < numCoupons; index++) {
				Coupon promo = promos[index];
				CBCachedCoupon cachedPromo = new CBCachedCoupon(promo);
				if (!(promo instanceof CBCachedCoupon)) {
					cachedPromo.setCachedTimestamp(cachedTimestamp);
					cachedPromo.setDirty(false);
				}
				newPromos[index] = cachedPromo;
			}
			cachedLocation.setCoupons(newPromos);
		}

		Punchcard[] punchcards = cachedLocation.getPunchcards();
		int numPunchcards = ArrayUtil.length(punchcards);
		if (numPunchcards > 0) {
			Punchcard[] newPunchcards = new Punchcard[numPunchcards];
			for (int index = 0; index < numPunchcards; index++) {
				Punchcard punchcard = punchcards[index];
				CBCachedPunchcard cachedPunchcard = new CBCachedPunchcard(punchcard);
				if (!(punchcard instanceof CBCachedPunchcard)) {
					cachedPunchcard.setCachedTimestamp(cachedTimestamp);
					cachedPunchcard.setDirty(false);
				}
				newPunchcards[index] = cachedPunchcard;
			}
			cachedLocation.setPunchcards(newPunchcards);
		}

		mStorage.putLocation(cachedLocation);
	}

	public final CBCachedLocation getLocation(final String locationId) {
		return mStorage.getLocation(locationId);
	}

	public final void deleteLocation(final String locationId) {
		mStorage.deleteLocation(locationId);
	}

	public final boolean hasLocation(final String locationId) {
		return mStorage.hasLocation(locationId);
	}

	public final long getLocationCacheTimestamp(final String locationId) {
		return mStorage.getLocationCacheTimestamp(locationId);
	}

	/**
	 * True while the stored timestamp is less than TTL old. For example, a location cached 23
	 * hours ago is valid, and one cached 25 hours ago is not.
	 */
	public final boolean isLocationValid(final String locationId) {
		final long cacheTimestamp = getLocationCacheTimestamp(locationId);

		return ((System.currentTimeMillis() - cacheTimestamp) < TTL);
	}

	public final List<CBCachedLocation> getLocations() {
		return mStorage.getLocations();
	}

	public final List<CBCachedLocation> getOrganizationLocations(final String organizationId) {
		return mStorage.getOrganizationLocations(organizationId);
	}

	/**
	 * Null entries are skipped. One try block surrounds the whole loop, so the first storage
	 * failure stops caching the remaining coupons, yet the response is still returned.
	 */
	public final HttpResponse<Coupon[]> loadCoupons(final GetCouponsParams params)
			throws Throwable {
		HttpResponse<Coupon[]> res = mApiManager.getCoupons(params);
		Coupon[] coupons = res.getObject();
		int numCoupons = ArrayUtil.length(coupons);
		if (numCoupons > 0) {
			try {
				for (int index = 0; index < numCoupons; index++) {
					final Coupon coupon = coupons[index];
					if (coupon != null) {
						putCoupon(coupon);
					}
				}
			} catch (Throwable t) {
				Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
			}
		}
		return res;
	}

	/**
	 * Stamps the current time and clears the dirty flag only for a coupon that is not already a
	 * cached coupon.
	 */
	public final void putCoupon(final Coupon coupon) {
		final CBCachedCoupon cachedCoupon = new CBCachedCoupon(coupon);
		if (!(coupon instanceof CBCachedCoupon)) {
			cachedCoupon.setCachedTimestamp(System.currentTimeMillis());
			cachedCoupon.setDirty(false);
		}
		mStorage.putCoupon(cachedCoupon);
	}

	public final CBCachedCoupon getCoupon(final String couponId) {
		return mStorage.getCoupon(couponId);
	}

	public final void deleteCoupon(final String couponId) {
		mStorage.deleteCoupon(couponId);
	}

	public final boolean hasCoupon(final String couponId) {
		return mStorage.hasCoupon(couponId);
	}

	public final List<CBCachedCoupon> getCoupons(final String[] couponIds) {
		return mStorage.getCoupons(couponIds);
	}

	public final void updateShoppingList(final String shoppingListId,
			final String couponId, final String organizationId) {
		mStorage.updateShoppingList(shoppingListId, couponId, organizationId);
	}

	public final HttpResponse<Punchcard[]> loadPunchcards(
			final GetPunchcardsDetailsParams params)
			throws Throwable {
		// Same pattern as loadCoupons. A storage failure ends the loop early and is only logged.
		HttpResponse<Punchcard[]> res = mApiManager
				.getPunchcardsDetails(params);
		Punchcard[] punchcards = res.getObject();

		int numPunchcards = ArrayUtil.length(punchcards);
		if (numPunchcards > 0) {
			try {
				for (int index = 0; index < numPunchcards; index++) {
					final Punchcard punchcard = punchcards[index];
					if (punchcard != null) {
						putPunchcard(punchcard);
					}
				}
			} catch (Throwable t) {
				Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
			}
		}
		return res;
	}

	/**
	 * Stamps the current time and clears the dirty flag only for a punchcard that is not already a
	 * cached punchcard.
	 */
	public final void putPunchcard(final Punchcard punchcard) {
		final CBCachedPunchcard cachedPunchcard = new CBCachedPunchcard(punchcard);
		if (!(punchcard instanceof CBCachedPunchcard)) {
			cachedPunchcard.setCachedTimestamp(System.currentTimeMillis());
			cachedPunchcard.setDirty(false);
		}
		mStorage.putPunchcard(cachedPunchcard);
	}

	public final CBCachedPunchcard getPunchcard(final String punchcardId) {
		return mStorage.getPunchcard(punchcardId);
	}

	public final List<CBCachedPunchcard> getPunchcardsWithPunchcardId(
			final String punchcardId) {
		return mStorage.getPunchcardsWithPunchcardId(punchcardId);
	}

	public final void deletePunchcard(final String punchcardId) {
		mStorage.deletePunchcard(punchcardId);
	}

	public final boolean hasPunchcard(final String punchcardId) {
		return mStorage.hasPunchcard(punchcardId);
	}

	public final List<CBCachedPunchcard> getPunchcards(
			final String[] punchcardIds) {
		return mStorage.getPunchcards(punchcardIds);
	}

	public final HttpResponse<List<CuratedCollection>> loadCuratedCollections(
			final GetCollectionsParams params) throws Throwable {
		HttpResponse<List<CuratedCollection>> res = mApiManager
				.getCuratedCollections(params);
		List<CuratedCollection> collections = res.getObject();
		// A null list is treated as empty, so nothing is stored.
		int numCollections = (collections != null) ? collections.size() : 0;
		if (numCollections > 0) {
			try {
				for (int index = 0; index < numCollections; index++) {
					final CuratedCollection collection = collections
							.get(index);
					if (collection != null) {
						putCuratedCollection(collection);
					}
				}
			} catch (Throwable t) {
				Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
			}
		}
		return res;
	}

	/**
	 * Stamps the current time and clears the dirty flag only for a collection that is not already
	 * a cached curated collection.
	 */
	public final void putCuratedCollection(final CuratedCollection collection) {
		final CBCachedCuratedCollection cachedCollection = new CBCachedCuratedCollection(collection);
		if (!(collection instanceof CBCachedCuratedCollection)) {
			cachedCollection.setCachedTimestamp(System.currentTimeMillis());
			cachedCollection.setDirty(false);
		}
		mStorage.putCuratedCollection(cachedCollection);
	}

	public final CBCachedCuratedCollection getCuratedCollection(
			final String collectionId) {
		return mStorage.getCuratedCollection(collectionId);
	}

	public final void deleteCuratedCollection(final String collectionId) {
		mStorage.deleteCuratedCollection(collectionId);
	}

	public final boolean hasCuratedCollection(final String collectionId) {
		return mStorage.hasCuratedCollection(collectionId);
	}

	public final List<CBCachedCuratedCollection> getCuratedCollections(
			final String[] collectionIds) {
		return mStorage.getCuratedCollections(collectionIds);
	}

	/**
	 * Stamps the current time and clears the dirty flag only for a collection that is not already
	 * a cached user collection.
	 */
	public final void putUserCollection(final UserCollection collection) {
		final CBCachedUserCollection cachedCollection = new CBCachedUserCollection(collection);
		if (!(collection instanceof CBCachedUserCollection)) {
			cachedCollection.setCachedTimestamp(System.currentTimeMillis());
			cachedCollection.setDirty(false);
		}
		mStorage.putUserCollection(cachedCollection);
	}

	public final HttpResponse<List<UserCollection>> loadUserCollections(
			final GetCollectionsParams params) throws Throwable {
		HttpResponse<List<UserCollection>> res = mApiManager
				.getUserCollections(params);
		List<UserCollection> collections = res.getObject();
		// A null list is treated as empty. Collections are stored in list order until the first
		// failure.
		int numCollections = (collections != null) ? collections.size() : 0;
		if (numCollections > 0) {
			try {
				for (int index = 0; index < numCollections; index++) {
					final UserCollection collection = collections.get(index);
					if (collection != null) {
						putUserCollection(collection);
					}
				}
			} catch (Throwable t) {
				Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
			}
		}
		return res;
	}

	public final CBCachedUserCollection getUserCollection(final String collectionId) {
		return mStorage.getUserCollection(collectionId);
	}

	public final void deleteUserCollection(final String collectionId) {
		mStorage.deleteUserCollection(collectionId);
	}

	public final boolean hasUserCollection(final String collectionId) {
		return mStorage.hasUserCollection(collectionId);
	}

	public final List<CBCachedUserCollection> getUserCollections(final String[] collectionIds) {
		return mStorage.getUserCollections(collectionIds);
	}

	/**
	 * Asks storage to drop entries older than TTL. It runs at construction and from the alarm
	 * receiver, and it does not reschedule the alarm.
	 */
	public final void cleanUp() {
		mStorage.cleanUp(TTL);
	}

	public final void clear() {
		mStorage.clear();
	}

	/**
	 * Holder class that defers construction until getInstance first reads INSTANCE.
	 */
	private static final class SingletonHolder {

		private static final CBCacheManager INSTANCE = new CBCacheManager();

	}

}
