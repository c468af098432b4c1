/*
 * Abstract cache that reads six raw data lists through abstract getters and assembles location,
 * coupon and punchcard model objects from them. Each public build method first selects the
 * matching data records by id or organization id, then hands them to a private builder. The
 * builder wraps each record and, when asked, joins the coupon, dynamic coupon and punchcard
 * location records into per-id redemption location lists that it attaches to the built objects. No
 * state is kept here: every call re-reads the subclass getters and treats a null list as empty,
 * returning null when nothing is requested or matched.
 */
package net.obriro.android.cognito.cache;

import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obriro.android.api.model.CBCouponRedemptionLocation;
import net.obriro.android.api.model.CBDynamicCouponRedemptionLocation;
import net.obriro.android.api.model.CBPunchcardRedemptionLocation;
import net.obriro.android.cognito.data.CBCognitoBaseCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoDynamicCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.cognito.data.CBCognitoPunchcardLocationData;
import net.obriro.android.cognito.model.CBCognitoCoupon;
import net.obriro.android.cognito.model.CBCognitoLocation;
import net.obriro.android.cognito.model.CBCognitoPunchcard;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CouponRedemptionLocation;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.RedemptionCodeType;
import net.obriro.sdk.model.RedemptionLocation;

public abstract class CBCognitoCache {
	/**
	 * Subclasses supply the raw lists. Every caller in this class checks for both null and size
	 * zero, so a subclass may return either one to mean no data.
	 */
	public abstract List<CBCognitoLocationData> getLocationsData();
	public abstract List<CBCognitoCouponData> getCouponsData();
	public abstract List<CBCognitoCouponLocationData> getCouponLocationsData();
	public abstract List<CBCognitoDynamicCouponLocationData> getDynamicCouponLocationsData();
	public abstract List<CBCognitoPunchcardData> getPunchcardsData();
	public abstract List<CBCognitoPunchcardLocationData> getPunchcardLocationsData();

	/**
	 * The builders hold nothing between calls, so results after clear depend only on what the
	 * getters return next.
	 */
	public abstract void clear();

	/**
	 * Counts the stored locations that belong to the given organizationId. Returns 0 for a null or empty organizationId.
	 *
	 * @param organizationId - id of the organization whose locations are counted
	 * @return number of stored locations with that organizationId
	 */
	public int getOrganizationLocationsCount(String organizationId) {
		final int totalOrgCount = StringUtil.length(organizationId);
		if(totalOrgCount == 0) {
			return 0;
		}

		final List<CBCognitoLocationData> allLocationsData = getLocationsData();
		final int totalLocationCount = allLocationsData != null ? allLocationsData.size() : 0;
		if (totalLocationCount == 0) {
			return 0;
		}

		// Every stored location with an equal organizationId is counted, including records that
		// repeat the same location id. For example, stored organization ids "o1", "o2", "o1" and a
		// request for "o1" give 2.
		int orgLocationCount =  0;
		for (CBCognitoLocationData locationData : allLocationsData) {
			if (SafeComparator.STRING.compare(organizationId, locationData.getOrganizationId()) == 0) {
				orgLocationCount++;
			}
		}

		return orgLocationCount;
	}

	/**
	 * Finds the first stored location whose id equals locationId, wraps it alone in a list and
	 * runs it through the private builder, so a single location gets the same favorite flag and
	 * redemption join as the list builders. Returns null for a null or empty id, for no stored
	 * locations, or when no id matches.
	 */
	public CBCognitoLocation buildLocation(String locationId, boolean populateRedemptions) {
		if(locationId == null || locationId.length() == 0) {
			return null;
		}

		final List<CBCognitoLocationData> allLocationsData = getLocationsData();
		final int totalLocationCount = allLocationsData != null ? allLocationsData.size() : 0;
		if (totalLocationCount == 0) {
			return null;
		}

		CBCognitoLocationData matchingLocationData = null;

		boolean found = false;
		for (CBCognitoLocationData locationData : allLocationsData) {
			if (SafeComparator.STRING.compare(locationId, locationData.getId()) == 0) {
				found = true;
				matchingLocationData = locationData;
				// Stopping here means only the first record with this id is used; later records
				// with the same id are ignored.
				break;
			}
		}
		if (!found) {
			return null;
		}
		final List<CBCognitoLocation> result;

		final List<CBCognitoLocationData> requestedLocationsData =
				new ArrayList<CBCognitoLocationData>(1);
		requestedLocationsData.add(matchingLocationData);
		// The private builder returns one location per input record in input order, so index 0 is
		// the built match.
		result = buildLocations(requestedLocationsData, populateRedemptions);
		return result != null && result.size() > 0 ?
				result.get(0) : null;
	}

	/**
	 * Call without organizationId will build a CBCognitoLocation for each stored location.
	 */
	public List<CBCognitoLocation> buildLocations() {
		// Passes false, so the built locations carry no coupons or punchcards.
		return buildLocations(false);
	}

	/**
	 * Call without organizationId will build a CBCognitoLocation for each stored location.
	 */
	public List<CBCognitoLocation> buildLocations(boolean populateRedemptions) {
		// No filtering is applied: every stored record is built, and a null or empty list from the
		// getter yields null.
		return buildLocations(getLocationsData(), populateRedemptions);
	}

	/**
	 * Call with organizationId will build a list of all stored locations with that organizationId. Call with a null or empty organizationId returns null.
	 *
	 * @param organizationId - id of the organization whose locations are built
	 */
	public List<CBCognitoLocation> buildLocations(String organizationId, boolean populateRedemptions) {
		if(organizationId == null || organizationId.length() == 0) {
			return null;
		}

		final List<CBCognitoLocationData> allLocationsData = getLocationsData();
		final int totalLocationCount = allLocationsData != null ? allLocationsData.size() : 0;
		if (totalLocationCount == 0) {
			return null;
		}

		final List<CBCognitoLocation> result;

		final List<CBCognitoLocationData> requestedLocationsData =
				new ArrayList<CBCognitoLocationData>();
		// Keeps every location of the organization in stored order. When none match, the list
		// stays empty and the private builder returns null instead of an empty list.
		for (CBCognitoLocationData locationData : allLocationsData) {
			if (SafeComparator.STRING.compare(organizationId, locationData.getOrganizationId())
					== 0) {
				requestedLocationsData.add(locationData);
			}
		}

		result = buildLocations(requestedLocationsData, populateRedemptions);
		return result;
	}

	/**
	 * Function that does the heavy lifting to build CBCognitoLocation objects with included coupons and punchcards.
	 *
	 * @param requestedLocationsData - List of CBCognitoLocationData objects for which the CBCognitoLocation should be built.
	 * @param retrieveRedemptions - Set to true to also attach the cached coupons and punchcards, with their redemption locations, to the given locations
	 * @return the built locations, or null if none were requested
	 */
	private List<CBCognitoLocation> buildLocations(List<CBCognitoLocationData> requestedLocationsData, boolean retrieveRedemptions) {
		// Produces one CBCognitoLocation per input record, in input order. Null is returned only
		// for a null or empty input.
		final List<CBCognitoLocation> result;

		final int totalLocationCount = requestedLocationsData != null ? requestedLocationsData.size() : 0;

		if (totalLocationCount > 0) {
			/*
			 * step 1: build a CBCognitoLocation object for each data object
			 */
			final List<CBCognitoLocation> locationObjs = new ArrayList<CBCognitoLocation>(totalLocationCount);
			for (CBCognitoLocationData locationData : requestedLocationsData) {
				final CBCognitoLocation location = new CBCognitoLocation(locationData);

				// every location built from the cache is marked as a favorite
				location.setFavorite(true);
				locationObjs.add(location);
			}

			// When false, steps 2 and 3 are skipped and setCoupons and setPunchcards are never
			// called on the built locations.
			if(retrieveRedemptions) {
				/*
				 * step 2: retrieve and build coupon and punchcard redemption location structures
				 */
				final Map<String, List<CouponRedemptionLocation>> couponRedemptionLocations = new
						HashMap<String, List<CouponRedemptionLocation>>();
				final Map<String, List<CBCognitoBaseCouponLocationData>> couponLocations = new
						HashMap<String, List<CBCognitoBaseCouponLocationData>>();

				// Both maps are filled from the whole cache, not just from the requested
				// locations. Lookups in step 3 then need only one map access per location and per
				// coupon.
				List<CBCognitoCouponLocationData> cacheCouponLocationsData = getCouponLocationsData();

				if (cacheCouponLocationsData != null && cacheCouponLocationsData.size() > 0) {
					for (CBCognitoCouponLocationData couponLocationData : cacheCouponLocationsData) {
						final String locId = couponLocationData.getLocationId();
						List<CBCognitoBaseCouponLocationData>
								couponsForLoc = couponLocations.get(locId);
						if (couponsForLoc == null) {
							couponsForLoc = new ArrayList<CBCognitoBaseCouponLocationData>();

							couponLocations.put(locId, couponsForLoc);
						}

						couponsForLoc.add(couponLocationData);
						final String couponId = couponLocationData.getCouponId();
						List<CouponRedemptionLocation> locationsForCoupon =
								couponRedemptionLocations.get(couponId);

						if (locationsForCoupon == null) {
							locationsForCoupon = new ArrayList<CouponRedemptionLocation>();
							couponRedemptionLocations.put(couponId, locationsForCoupon);
						}

						// A static coupon-location record adds exactly one redemption location for
						// its coupon.
						locationsForCoupon.add(new CBCouponRedemptionLocation(couponLocationData));
					}
				}

				List<CBCognitoDynamicCouponLocationData> cachedDynCouponLocationsData =
						getDynamicCouponLocationsData();
				if(cachedDynCouponLocationsData != null && cachedDynCouponLocationsData.size() > 0) {
					for (CBCognitoDynamicCouponLocationData dynCouponLocationData : cachedDynCouponLocationsData) {
						final String locId = dynCouponLocationData.getLocationId();
						List<CBCognitoBaseCouponLocationData>
								couponsForLoc = couponLocations.get(locId);
						if (couponsForLoc == null) {
							couponsForLoc = new ArrayList<CBCognitoBaseCouponLocationData>();

							couponLocations.put(locId, couponsForLoc);
						}

						// The record is registered at its location even when it has no codes, so
						// the coupon still attaches to the location. Its redemption list, though,
						// may stay empty.
						couponsForLoc.add(dynCouponLocationData);

						final String couponId = dynCouponLocationData.getCouponId();
						List<CouponRedemptionLocation> locationsForCoupon =
								couponRedemptionLocations.get(couponId);
						if (locationsForCoupon == null) {
							locationsForCoupon = new ArrayList<CouponRedemptionLocation>();
							couponRedemptionLocations.put(couponId, locationsForCoupon);
						}

						CBCognitoDynamicCouponLocationData.Code[] redemptionCodes =
								dynCouponLocationData.getCodes();
						// Each code becomes its own redemption location with the record's location
						// id and coordinates. A record with 3 codes adds 3 entries, and a record
						// with none adds nothing.
						if(ArrayUtil.length(redemptionCodes) > 0) {
							for (CBCognitoDynamicCouponLocationData.Code code : redemptionCodes) {
								final CBDynamicCouponRedemptionLocation redemptionLocation =
										new CBDynamicCouponRedemptionLocation();
								redemptionLocation.setLocationId(dynCouponLocationData.getLocationId());
								redemptionLocation.setLatitude(dynCouponLocationData.getLatitude());
								redemptionLocation.setLongitude(dynCouponLocationData.getLongitude());
								redemptionLocation.setRedemptionCode(code.getRedemptionCode());

								// The stored code type value is turned into a RedemptionCodeType
								// through findByValue.
								redemptionLocation.setRedemptionCodeType(RedemptionCodeType.findByValue(
										code.getRedemptionCodeType()));
								redemptionLocation.setStartDate(code.getStartDate());
								redemptionLocation.setEndDate(code.getEndDate());
								locationsForCoupon.add(redemptionLocation);
							}
						}
					}
				}

				List<CBCognitoPunchcardLocationData> cacheCardLocationsData =
						getPunchcardLocationsData();
				final int totalCardLocationCount = cacheCardLocationsData != null ?
						cacheCardLocationsData.size() : 0;

				// Same two-map layout as for coupons: redemption locations keyed by punchcard id,
				// location records keyed by location id. Each punchcard location record adds one
				// redemption location.
				final Map<String, List<CBPunchcardRedemptionLocation>> punchcardRedemptionLocations = new
						HashMap<String, List<CBPunchcardRedemptionLocation>>();
				final Map<String, List<CBCognitoPunchcardLocationData>> punchcardLocations = new
						HashMap<String, List<CBCognitoPunchcardLocationData>>();

				if (totalCardLocationCount > 0) {
					for (CBCognitoPunchcardLocationData cardLocationData : cacheCardLocationsData) {
						final String locId = cardLocationData.getLocationId();
						List<CBCognitoPunchcardLocationData>
								cardsForLoc = punchcardLocations.get(locId);
						if (cardsForLoc == null) {
							cardsForLoc = new ArrayList<CBCognitoPunchcardLocationData>();
							punchcardLocations.put(locId, cardsForLoc);
						}

						cardsForLoc.add(cardLocationData);

						final String cardId = cardLocationData.getPunchcardId();
						List<CBPunchcardRedemptionLocation> locationsForCard =
								punchcardRedemptionLocations.get(cardId);

						if (locationsForCard == null) {
							locationsForCard = new ArrayList<CBPunchcardRedemptionLocation>();
							punchcardRedemptionLocations.put(cardId, locationsForCard);
						}

						locationsForCard.add(new CBPunchcardRedemptionLocation(cardLocationData));
					}
				}

				/*
				 * step 3: add body data (coupons and punchcards) and redemption location objects
				 * to location objects.
				 */

				final List<CBCognitoCouponData> cacheCouponsData = getCouponsData();
				// Read once here and reused for every location in the loop below.
				final List<CBCognitoPunchcardData> cachePunchcardsData = getPunchcardsData();

				// Declared outside the loop but reset at the start of each pass, so one location's
				// list never carries over to the next.
				List<CBCognitoCoupon> locationCoupons = null;
				List<CBCognitoPunchcard> locationPunchcards = null;

				for (CBCognitoLocation loc : locationObjs) {
					final String locId = loc.getId();
					locationCoupons = null;
					locationPunchcards = null;

					// add coupon to the location
					if (cacheCouponsData != null && cacheCouponsData.size() > 0) {
						final List<CBCognitoBaseCouponLocationData> couponLocations_forLocationId = couponLocations.get(locId);
						if (couponLocations_forLocationId != null && couponLocations_forLocationId.size() > 0) {
							locationCoupons = new ArrayList<CBCognitoCoupon>();

							// One coupon object is built per coupon-location record at this
							// location. Two records for the same coupon id here give two coupons,
							// and records whose coupon id has no coupon data add nothing.
							for (CBCognitoBaseCouponLocationData couponLocation_forLocationId : couponLocations_forLocationId) {
								final String couponId = couponLocation_forLocationId.getCouponId();

								for (CBCognitoCouponData activeCoupon : cacheCouponsData) {
									if (SafeComparator.STRING.compare(couponId, activeCoupon.getId()) == 0) {
										final CBCognitoCoupon coupon = new CBCognitoCoupon(activeCoupon);
										// The coupon receives all of its redemption locations, not
										// only the ones at this location. For example, coupon A
										// static at L1 and L2 plus dynamic at L3 with 2 codes
										// gives A 4 redemption locations when L1 is built. The
										// redemption location objects themselves are shared
										// between coupons.
										final List<CouponRedemptionLocation> redemptionLocations_forCouponId = couponRedemptionLocations.get(couponId);
										if (redemptionLocations_forCouponId != null && redemptionLocations_forCouponId.size() > 0) {
											coupon.setRedemptionLocations(redemptionLocations_forCouponId.toArray(new CouponRedemptionLocation[redemptionLocations_forCouponId.size()]));
										}

										locationCoupons.add(coupon);
										// Only the first coupon data with a matching id is used.
										break;
									}
								}
							}
						}
					}

					final Coupon[] locationCouponArray;
					// A location with no coupons gets null rather than an empty array.
					if(locationCoupons != null && locationCoupons.size() > 0) {
						locationCouponArray = locationCoupons.toArray(new CBCognitoCoupon[locationCoupons.size()]);
					} else {
						locationCouponArray = null;
					}
					loc.setCoupons(locationCouponArray);

					// add punchcards to the location
					if (cachePunchcardsData != null && cachePunchcardsData.size() > 0) {
						final List<CBCognitoPunchcardLocationData> punchcardLocations_forLocationId = punchcardLocations.get(locId);
						if (punchcardLocations_forLocationId != null && punchcardLocations_forLocationId.size() > 0) {
							locationPunchcards = new ArrayList<CBCognitoPunchcard>();
							for (CBCognitoPunchcardLocationData punchcardLocation_forLocationId : punchcardLocations_forLocationId) {
								final String punchcardId = punchcardLocation_forLocationId.getPunchcardId();

								// There is no break here, unlike the coupon scan. Every punchcard
								// record whose punchcard id matches is added, so several records
								// sharing one punchcard id each give a separate punchcard.
								for (CBCognitoPunchcardData activePunchcard : cachePunchcardsData) {
									if (SafeComparator.STRING.compare(punchcardId, activePunchcard.getPunchcardId()) == 0) {
										final CBCognitoPunchcard punchcard = new CBCognitoPunchcard(activePunchcard);
										final List<CBPunchcardRedemptionLocation> redemptionLocations_forPunchcardId = punchcardRedemptionLocations.get(punchcardId);
										if (redemptionLocations_forPunchcardId != null && redemptionLocations_forPunchcardId.size() > 0) {
											punchcard.setRedemptionLocations(redemptionLocations_forPunchcardId.toArray(new CBPunchcardRedemptionLocation[redemptionLocations_forPunchcardId.size()]));
										}

										locationPunchcards.add(punchcard);
									}
								}
							}
						}
					}

					// The same rule applies: no punchcards means null, not an empty array.
					loc.setPunchcards(locationPunchcards != null && locationPunchcards.size() > 0 ? locationPunchcards.toArray(new CBCognitoPunchcard[locationPunchcards.size()]) : null);
				}
			}

			result = locationObjs;
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * For each requested id, in request order, collects every stored coupon with that id.
	 * Requested ids with no match are skipped, and repeated ids are not merged: ids ["a", "b",
	 * "a"] with only "a" stored give [a, a]. Returns null when no ids are given, no coupons are
	 * stored, or nothing matches.
	 */
	public List<CBCognitoCoupon> buildCoupons(String[] couponIds, boolean populateRedemptionLocations) {
		final int requestedCouponCount = ArrayUtil.length(couponIds);
		if(requestedCouponCount == 0) {
			return null;
		}

		final List<CBCognitoCouponData> allCouponsData = getCouponsData();
		final int totalCouponCount = allCouponsData != null ? allCouponsData.size() : 0;
		if(totalCouponCount == 0) {
			return null;
		}

		// The size is only an initial capacity; the list may end up shorter or longer than the
		// number of ids.
		final List<CBCognitoCouponData> requestedCouponsData = new ArrayList<CBCognitoCouponData>(requestedCouponCount);

		for (String reqId : couponIds) {
			for (CBCognitoCouponData couponData : allCouponsData) {
				if (SafeComparator.STRING.compare(reqId, couponData.getId()) == 0) {
					requestedCouponsData.add(couponData);
				}
			}

		}

		return buildCoupons(requestedCouponsData, populateRedemptionLocations);
	}

	/**
	 * Wraps each record in a CBCognitoCoupon in input order. When asked, it attaches the
	 * redemption locations gathered from the whole cache. Returns null only for a null or empty
	 * input.
	 */
	private List<CBCognitoCoupon> buildCoupons(List<CBCognitoCouponData> requestedCouponsData, boolean retrieveRedemptionLocations) {
		final List<CBCognitoCoupon> result;

		final int totalCouponCount = requestedCouponsData != null ? requestedCouponsData.size() : 0;

		if(totalCouponCount > 0) {
			// step 1: build CBCognitoCoupon objects
			final List<CBCognitoCoupon> resultCoupons = new ArrayList<CBCognitoCoupon>(totalCouponCount);

			for (CBCognitoCouponData couponData : requestedCouponsData) {
				final CBCognitoCoupon coupon = new CBCognitoCoupon(couponData);
				resultCoupons.add(coupon);
			}

			if(retrieveRedemptionLocations) {
				// Keyed by coupon id and filled from every cached coupon-location record,
				// including those of coupons that were not requested.
				final Map<String, List<CouponRedemptionLocation>> couponRedemptionLocations = new HashMap<String, List<CouponRedemptionLocation>>();

				final List<CBCognitoCouponLocationData> cacheCouponLocationsData = getCouponLocationsData();
				final int cacheCouponLocationsCount = cacheCouponLocationsData != null ? cacheCouponLocationsData.size() : 0;

				final List<CBCognitoDynamicCouponLocationData> cacheDynCouponLocationsData = getDynamicCouponLocationsData();
				final int cacheDynCouponLocationsCount = cacheDynCouponLocationsData != null ? cacheDynCouponLocationsData.size() : 0;

				// The sum only decides whether to do any work; each list is still null-checked on
				// its own below.
				final int totalCouponLocationsCount = cacheCouponLocationsCount + cacheDynCouponLocationsCount;

				if (totalCouponLocationsCount > 0) {
					final Iterator<CBCognitoCoupon> couponIterator = resultCoupons.iterator();
					CBCognitoCoupon baseCoupon = null;

					if (cacheCouponLocationsData != null) {
						for (CBCognitoCouponLocationData couponLocationData : cacheCouponLocationsData) {
							final String couponId = couponLocationData.getCouponId();

							List<CouponRedemptionLocation> redemptionLocations_forCouponId = couponRedemptionLocations.get(couponId);
							if (redemptionLocations_forCouponId == null) {
								redemptionLocations_forCouponId = new ArrayList<CouponRedemptionLocation>();
								couponRedemptionLocations.put(couponId, redemptionLocations_forCouponId);
							}

							redemptionLocations_forCouponId.add(new CBCouponRedemptionLocation(couponLocationData));
						}
					}

					if (cacheDynCouponLocationsData != null) {
						for (CBCognitoDynamicCouponLocationData dynCouponLocationData : cacheDynCouponLocationsData) {
							final String couponId = dynCouponLocationData.getCouponId();

							List<CouponRedemptionLocation> redemptionLocations_forCouponId = couponRedemptionLocations.get(couponId);
							if (redemptionLocations_forCouponId == null) {
								redemptionLocations_forCouponId = new ArrayList<CouponRedemptionLocation>();
								couponRedemptionLocations.put(couponId, redemptionLocations_forCouponId);
							}

							// As in the location builder, each code yields one dynamic redemption
							// location, and a record without codes adds nothing.
							CBCognitoDynamicCouponLocationData.Code[] codes = dynCouponLocationData.getCodes();
							if(ArrayUtil.length(codes) > 0) {
								for (CBCognitoDynamicCouponLocationData.Code code : codes) {
									final CBDynamicCouponRedemptionLocation redemptionLocation =
											new CBDynamicCouponRedemptionLocation();
									redemptionLocation.setLocationId(dynCouponLocationData.getLocationId());
									redemptionLocation.setLatitude(dynCouponLocationData.getLatitude());
									redemptionLocation.setLongitude(dynCouponLocationData.getLongitude());
									redemptionLocation.setRedemptionCode(code.getRedemptionCode());

									redemptionLocation.setRedemptionCodeType(RedemptionCodeType.findByValue(code.getRedemptionCodeType()));
									redemptionLocation.setStartDate(code.getStartDate());
									redemptionLocation.setEndDate(code.getEndDate());
									redemptionLocations_forCouponId.add(redemptionLocation);

								}
							}
						}
					}

					// Coupons whose id has no entries, or only an empty list, are left unchanged.
					while (couponIterator.hasNext()) {
						baseCoupon = couponIterator.next();

						final List<CouponRedemptionLocation> redemptionLocations_forCoupon = couponRedemptionLocations.get(baseCoupon.getId());
						if(redemptionLocations_forCoupon != null && redemptionLocations_forCoupon.size() > 0) {
							baseCoupon.setRedemptionLocations(redemptionLocations_forCoupon.toArray(new CouponRedemptionLocation[redemptionLocations_forCoupon.size()]));

						}
					}
				}
			}

			result = resultCoupons;
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Selects stored punchcards for each requested id in request order, keeping duplicates and
	 * skipping ids with no match. Returns null when no ids are given, no punchcards are stored, or
	 * nothing matches.
	 */
	public List<CBCognitoPunchcard> buildPunchcards(String[] punchcardIds, boolean populateRedemptionLocations) {
		final int requestedPunchcardCount = ArrayUtil.length(punchcardIds);
		if(requestedPunchcardCount == 0) {
			return null;
		}

		final List<CBCognitoPunchcardData> allPunchcardsData = getPunchcardsData();
		final int totalPunchcardCount = allPunchcardsData != null ? allPunchcardsData.size() : 0;
		if (totalPunchcardCount == 0) {
			return null;
		}

		final List<CBCognitoPunchcardData> requestedPunchcardsData = new ArrayList<CBCognitoPunchcardData>(requestedPunchcardCount);
		for (String reqPunchcardId : punchcardIds) {
			for (CBCognitoPunchcardData activePunchcard : allPunchcardsData) {
				// The match uses the combined id from Punchcard.getId over the punchcard id and
				// user punchcard id, not the punchcard id alone.
				if(SafeComparator.STRING.compare(reqPunchcardId, Punchcard.getId(activePunchcard.getPunchcardId(), activePunchcard.getUserPunchcardId())) == 0) {
					requestedPunchcardsData.add(activePunchcard);
				}
			}
		}

		return buildPunchcards(requestedPunchcardsData, populateRedemptionLocations);
	}

	/**
	 * Wraps each record in a CBCognitoPunchcard in input order. When asked, it attaches redemption
	 * locations built from every cached punchcard location record. Returns null only for a null or
	 * empty input.
	 */
	private List<CBCognitoPunchcard> buildPunchcards(List<CBCognitoPunchcardData> requestedPunchcardsData, boolean populateRedemptionLocations) {
		final List<CBCognitoPunchcard> result;

		final int totalPunchcardCount = requestedPunchcardsData != null ? requestedPunchcardsData.size() : 0;
		if(totalPunchcardCount > 0) {
			// step 1: build CBCognitoPunchcard objects.
			final List<CBCognitoPunchcard> resultPunchcards = new ArrayList<CBCognitoPunchcard>(totalPunchcardCount);
			for (CBCognitoPunchcardData punchcardData : requestedPunchcardsData) {
				final CBCognitoPunchcard punchcard = new CBCognitoPunchcard(punchcardData);
				resultPunchcards.add(punchcard);
			}

			if(populateRedemptionLocations) {
				final List<CBCognitoPunchcardLocationData> cachePunchcardLocationsData = getPunchcardLocationsData();
				final int totalPunchcardLocationsCount = cachePunchcardLocationsData != null ? cachePunchcardLocationsData.size() : 0;

				if(totalPunchcardLocationsCount > 0) {
					final Iterator<CBCognitoPunchcard> punchcardIterator = resultPunchcards.iterator();
					// Keyed by the plain punchcard id from the location records, one redemption
					// location per record.
					final Map<String, List<CBPunchcardRedemptionLocation>> punchcardRedemptionLocations = new HashMap<String, List<CBPunchcardRedemptionLocation>>();

					for (CBCognitoPunchcardLocationData punchcardLocationData : cachePunchcardLocationsData) {
						final String punchcardId = punchcardLocationData.getPunchcardId();

						List<CBPunchcardRedemptionLocation> redemptionLocations_forPunchcardId = punchcardRedemptionLocations.get(punchcardId);
						if (redemptionLocations_forPunchcardId == null) {
							redemptionLocations_forPunchcardId = new ArrayList<CBPunchcardRedemptionLocation>();
							punchcardRedemptionLocations.put(punchcardId, redemptionLocations_forPunchcardId);
						}

						redemptionLocations_forPunchcardId.add(new CBPunchcardRedemptionLocation(punchcardLocationData));
					}

					while (punchcardIterator.hasNext()) {
						CBCognitoPunchcard activePunchcardData = punchcardIterator.next();

						// The lookup uses the built punchcard's getPunchcardId(), not the combined
						// id used for selection. Every punchcard sharing a punchcard id therefore
						// gets the same redemption locations.
						final List<CBPunchcardRedemptionLocation> redemptionLocations_forPunchcardId = punchcardRedemptionLocations.get(activePunchcardData.getPunchcardId());
						if (redemptionLocations_forPunchcardId != null && redemptionLocations_forPunchcardId.size() > 0) {
							activePunchcardData.setRedemptionLocations(redemptionLocations_forPunchcardId.toArray(new CBPunchcardRedemptionLocation[redemptionLocations_forPunchcardId.size()]));

						}
					}
				}

			}
			result = resultPunchcards;
		} else {
			result = null;
		}

		return result;
	}

}
