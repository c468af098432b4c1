/*
 * Reads the "datasets" record of a Cognito Sync root dataset and turns it into six String arrays
 * of dataset names, one per category. The record holds JSON object text that maps category keys to
 * arrays of names. All parsing happens once in the constructor. A category that is missing, empty
 * or not an array gives null rather than an empty array, so callers must null-check every getter.
 * The CognitoSyncManager constructor opens or creates the "root" dataset and passes it to the
 * Dataset constructor.
 */
package net.obriro.android.cognito;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CBCognitoDataDescriptor {

	/**
	 * Name of the dataset that the first constructor opens or creates, and whose "datasets" record
	 * the second constructor reads.
	 */
	public static final String ROOT_DATASET_NAME = "root";
	public static final String LOCATION_DATASET_PREFIX = "locations-";
	public static final String COUPON_DATASET_PREFIX = "coupons-";
	public static final String LOCATION_COUPONS_DATASET_PREFIX = "location_coupons-";
	public static final String DYNAMIC_LOCATION_COUPONS_DATASET_PREFIX = "dynamic_location_coupons-";
	public static final String PUNCHCARD_DATASET_PREFIX = "punchcards-";
	public static final String LOCATION_PUNCHCARDS_DATASET_PREFIX = "location_punchcards-";

	/**
	 * Record key in the root dataset whose value is the JSON text parsed by the constructor.
	 */
	private static final String DATASET_KEY_DATASETS = "datasets";

	/**
	 * Keys inside that JSON object; each one selects which of the six arrays its names go into.
	 */
	private static final String JSON_KEY_DATASETS_LOCATIONS = "locations";
	private static final String JSON_KEY_DATASETS_COUPONS = "coupons";
	private static final String JSON_KEY_DATASETS_LOCATION_COUPONS = "location_coupons";
	/**
	 * The constructor pairs this key with the dynamic location coupons list.
	 */
	private static final String JSON_KEY_DATASETS_DYNAMIC_LOCATION_PUNCHCARDS = "dynamic_location_coupons";
	private static final String JSON_KEY_DATASETS_PUNCHCARDS = "punchcards";
	private static final String JSON_KEY_DATASETS_LOCATION_PUNCHCARDS = "location_punchcards";

	/**
	 * Each array is either null or holds at least one name; a zero-length array is never stored.
	 */
	private final String[] mLocationsDatasets;
	private final String[] mCouponsDatasets;
	private final String[] mLocationCouponsDatasets;
	private final String[] mDynamicLocationCouponsDatasets;
	private final String[] mPunchcardsDatasets;
	private final String[] mLocationPunchcardsDatasets;

	/**
	 * Throws JSONException if the root dataset's datasets record is not valid JSON object text.
	 */
	public CBCognitoDataDescriptor(final CognitoSyncManager inCognitoSyncManager) throws JSONException {
		this(inCognitoSyncManager.openOrCreateDataset(ROOT_DATASET_NAME));
	}

	/**
	 * A null dataset or a missing datasets record leaves every array null. A JSONException aborts
	 * construction, so no half-filled descriptor is ever returned.
	 */
	public CBCognitoDataDescriptor(final Dataset inRootDataset) throws JSONException {
		final List<String> locationsList = new ArrayList<String>();
		final List<String> couponsList = new ArrayList<String>();
		final List<String> locationCouponsList = new ArrayList<String>();
		final List<String> dynamicLocationCouponsList = new ArrayList<String>();
		final List<String> punchcardsList = new ArrayList<String>();
		final List<String> locationPunchcardsList = new ArrayList<String>();

		if (inRootDataset != null) {
			final String rawDatasetsJson = inRootDataset.get(DATASET_KEY_DATASETS);
			// new JSONObject throws JSONException when the text does not parse as a JSON object.
			final JSONObject datasetsJson = rawDatasetsJson != null ? new JSONObject(rawDatasetsJson) : null;

			if (datasetsJson != null) {
				// Pairs each JSON key with the list that collects its names, so one loop can fill
				// all six lists. Creating the raw entry array is what needs the unchecked
				// suppression.
				@SuppressWarnings("unchecked")
				final Map.Entry<String,List<String>>[] datasetEntriesMap = new Map.Entry[] {
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_LOCATIONS, locationsList),
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_COUPONS, couponsList),
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_LOCATION_COUPONS, locationCouponsList),
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_DYNAMIC_LOCATION_PUNCHCARDS, dynamicLocationCouponsList),
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_PUNCHCARDS, punchcardsList),
					new AbstractMap.SimpleImmutableEntry<String, List<String>>(JSON_KEY_DATASETS_LOCATION_PUNCHCARDS, locationPunchcardsList)
				};
				JSONArray datasetJsonArray;
				int datasetJsonArrayLength;
				List<String> datasetList;
				for (final Map.Entry<String,List<String>> datasetEntry : datasetEntriesMap) {
					// optJSONArray returns null when the key is absent or its value is not an
					// array, and both cases count as length 0. Example: {"coupons":["c1","c2"]}
					// fills couponsList with two names and leaves the other five lists empty.
					datasetJsonArray = datasetsJson.optJSONArray(datasetEntry.getKey());
					datasetJsonArrayLength = datasetJsonArray != null
						? datasetJsonArray.length()
						: 0;
					if (datasetJsonArrayLength > 0) {
						datasetList = datasetEntry.getValue();
						for (int i=0; i<datasetJsonArrayLength; i++) {
							// Names are kept in JSON order, and duplicate names are kept too.
							datasetList.add(datasetJsonArray.getString(i));
						}
					}
				}
			}
		}

		// Empty lists become null. With the example above, getCouponsDatasets() returns a
		// two-element array and the other five getters return null.
		mLocationsDatasets = locationsList.size() > 0 ? locationsList.toArray(new String[locationsList.size()]) : null;
		mCouponsDatasets = couponsList.size() > 0 ? couponsList.toArray(new String[couponsList.size()]) : null;
		mLocationCouponsDatasets = locationCouponsList.size() > 0 ? locationCouponsList.toArray(new String[locationCouponsList.size()]) : null;
		mDynamicLocationCouponsDatasets = dynamicLocationCouponsList.size() > 0 ? dynamicLocationCouponsList.toArray(new String[dynamicLocationCouponsList.size()]) : null;
		mPunchcardsDatasets = punchcardsList.size() > 0 ? punchcardsList.toArray(new String[punchcardsList.size()]) : null;
		mLocationPunchcardsDatasets = locationPunchcardsList.size() > 0 ? locationPunchcardsList.toArray(new String[locationPunchcardsList.size()]) : null;
	}

	/**
	 * Returns the stored array itself, or null, so writing into its elements changes what later
	 * calls return.
	 */
	public final String[] getLocationsDatasets() {
		return mLocationsDatasets;
	}

	public final String[] getCouponsDatasets() {
		return mCouponsDatasets;
	}

	public final String[] getLocationCouponsDatasets() {
		return mLocationCouponsDatasets;
	}

	public final String[] getDynamicLocationCouponsDatasets() {
		return mDynamicLocationCouponsDatasets;
	}

	public final String[] getPunchcardsDatasets() {
		return mPunchcardsDatasets;
	}

	public final String[] getLocationPunchcardsDatasets() {
		return mLocationPunchcardsDatasets;
	}

}
