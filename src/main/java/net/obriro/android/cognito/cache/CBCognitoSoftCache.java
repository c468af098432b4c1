package net.obriro.android.cognito.cache;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.cognito.CBCognitoDataDescriptor;
import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoDynamicCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.cognito.data.CBCognitoPunchcardLocationData;

import org.json.JSONException;

/**
 * A cache mechanism that retains reference to the Cognito data using soft
 * references.
 */
public final class CBCognitoSoftCache extends CBCognitoCache {
	
	private final CognitoSyncManager mSyncManager;
	
	/**
	 * Kept as a plain field, not a soft reference, so it survives memory pressure and only clear()
	 * drops it. Null means not built yet or the last build failed; either way the next
	 * getDataDescriptor() call tries again.
	 */
	private CBCognitoDataDescriptor mDataDescriptor;
	/**
	 * Each list is held softly, so the garbage collector may reclaim it under memory pressure and
	 * the matching getter rebuilds it from the datasets. A null field and a cleared reference both
	 * mean "rebuild".
	 */
	private SoftReference<List<CBCognitoLocationData>> mLocationsDataRef;
	private SoftReference<List<CBCognitoCouponData>> mCouponsDataRef;
	private SoftReference<List<CBCognitoCouponLocationData>> mCouponLocationsDataRef;
	private SoftReference<List<CBCognitoDynamicCouponLocationData>> mDynamicCouponLocationsDataRef;
	private SoftReference<List<CBCognitoPunchcardData>> mPunchcardsDataRef;
	private SoftReference<List<CBCognitoPunchcardLocationData>> mPunchcardLocationsDataRef;
	
	
	/**
	 * Constructor.
	 * @param syncManager The Cognito sync manager to use to access the
	 * underlying Cognito sync datasets.
	 */
	public CBCognitoSoftCache(CognitoSyncManager syncManager) {
		mSyncManager = syncManager;
		mDataDescriptor = null;
		mLocationsDataRef = null;
		mCouponsDataRef = null;
		mCouponLocationsDataRef = null;
		mDynamicCouponLocationsDataRef = null;
		mPunchcardsDataRef = null;
		mPunchcardLocationsDataRef = null;
	}

	
	@Override
	public synchronized final List<CBCognitoLocationData> getLocationsData() {
		
		// get() can return null even when the field is set, once the list has been reclaimed.
		List<CBCognitoLocationData> dataList = (mLocationsDataRef != null ? mLocationsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoLocationData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			// When no descriptor can be built, the dataset count is zero. The result is an empty
			// list, which is not cached, so the next call tries again.
			final String[] datasets = (dataDesc != null ? dataDesc.getLocationsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				// Entries follow the descriptor's dataset order, then each dataset's record order.
				// A dataset named twice yields its records twice, since nothing removes
				// duplicates.
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					// This opens the dataset, or creates it if it does not exist yet, so a missing
					// dataset contributes no records instead of failing.
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								// Records without a value are skipped; only those with a value are
								// parsed.
								if (value != null) {
									// Parse location from JSON string
									try {
										// A malformed record is logged and dropped. The rest of
										// the list is still built and cached without it.
										final CBCognitoLocationData data = new CBCognitoLocationData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			// The wrapper blocks add and remove on the shared cached list. The elements keep their
			// setters, so changing one changes the cached object every caller sees.
			dataList = Collections.unmodifiableList(dataList);
			// The strong local reference returned to the caller keeps the list alive while that
			// caller holds it.
			if (dataDesc != null) {
				mLocationsDataRef = new SoftReference<List<CBCognitoLocationData>>(dataList);
			}
		}
		
		return dataList;
	}

	/**
	 * Same assembly as getLocationsData(), over the coupon datasets. Every getter and clear()
	 * share this object's lock, so a rebuild blocks other getters and clear() until it finishes.
	 */
	@Override
	public synchronized final List<CBCognitoCouponData> getCouponsData() {
		
		List<CBCognitoCouponData> dataList = (mCouponsDataRef != null ? mCouponsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoCouponData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			final String[] datasets = (dataDesc != null ? dataDesc.getCouponsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								if (value != null) {
									// Parse coupon from JSON string
									try {
										final CBCognitoCouponData data = new CBCognitoCouponData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			dataList = Collections.unmodifiableList(dataList);
			if (dataDesc != null) {
				mCouponsDataRef = new SoftReference<List<CBCognitoCouponData>>(dataList);
			}
		}
		
		return dataList;
	}

	/**
	 * Same assembly as getLocationsData(), over the location-coupon datasets.
	 */
	@Override
	public synchronized final List<CBCognitoCouponLocationData> getCouponLocationsData() {
		List<CBCognitoCouponLocationData> dataList = (mCouponLocationsDataRef != null ? mCouponLocationsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoCouponLocationData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			final String[] datasets = (dataDesc != null ? dataDesc.getLocationCouponsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								if (value != null) {
									// Parse coupon-location from JSON string
									try {
										final CBCognitoCouponLocationData data = new CBCognitoCouponLocationData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			dataList = Collections.unmodifiableList(dataList);
			if (dataDesc != null) {
				mCouponLocationsDataRef = new SoftReference<List<CBCognitoCouponLocationData>>(dataList);
			}
		}
		
		return dataList;
	}
	
	
	/**
	 * Same assembly as getLocationsData(), over the dynamic location-coupon datasets.
	 */
	@Override
	public synchronized final List<CBCognitoDynamicCouponLocationData> getDynamicCouponLocationsData() {
		List<CBCognitoDynamicCouponLocationData> dataList = (mDynamicCouponLocationsDataRef != null ? mDynamicCouponLocationsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoDynamicCouponLocationData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			final String[] datasets = (dataDesc != null ? dataDesc.getDynamicLocationCouponsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								if (value != null) {
									// Parse dynamic coupon-location from JSON string
									try {
										final CBCognitoDynamicCouponLocationData data = new CBCognitoDynamicCouponLocationData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			dataList = Collections.unmodifiableList(dataList);
			if (dataDesc != null) {
				mDynamicCouponLocationsDataRef = new SoftReference<List<CBCognitoDynamicCouponLocationData>>(dataList);
			}
		}
		
		return dataList;
	}


	/**
	 * Same assembly as getLocationsData(), over the punchcard datasets.
	 */
	@Override
	public synchronized List<CBCognitoPunchcardData> getPunchcardsData() {
		List<CBCognitoPunchcardData> dataList = (mPunchcardsDataRef != null ? mPunchcardsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoPunchcardData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			final String[] datasets = (dataDesc != null ? dataDesc.getPunchcardsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								if (value != null) {
									// Parse punchcard from JSON string
									try {
										final CBCognitoPunchcardData data = new CBCognitoPunchcardData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			dataList = Collections.unmodifiableList(dataList);
			if (dataDesc != null) {
				mPunchcardsDataRef = new SoftReference<List<CBCognitoPunchcardData>>(dataList);
			}
		}
		
		return dataList;
	}


	/**
	 * Same assembly as getLocationsData(), over the location-punchcard datasets.
	 */
	@Override
	public synchronized List<CBCognitoPunchcardLocationData> getPunchcardLocationsData() {
		List<CBCognitoPunchcardLocationData> dataList = (mPunchcardLocationsDataRef != null ? mPunchcardLocationsDataRef.get() : null);
		
		if (dataList == null) {
			// Reference isn't set or object has been evicted from cache, so we assemble it again
			dataList = new ArrayList<CBCognitoPunchcardLocationData>();

			final CBCognitoDataDescriptor dataDesc = getDataDescriptor();
			final String[] datasets = (dataDesc != null ? dataDesc.getLocationPunchcardsDatasets() : null);
			final int datasetCount = (datasets != null ? datasets.length : 0);
			
			if (datasetCount > 0) {
				for (int ds = 0; ds < datasetCount; ds++) {
					
					final String datasetName = datasets[ds];
					final Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
					final List<Record> records = dataset.getAllRecords();
					final int recordsCount = (records != null ? records.size() : 0);
					
					if (recordsCount > 0) {
						for (Record r : records) {
							if (r != null) {
								final String value = r.getValue();
								if (value != null) {
									// Parse punchcard-location from JSON string
									try {
										final CBCognitoPunchcardLocationData data = new CBCognitoPunchcardLocationData(dataset, r);
										dataList.add(data);
									}
									catch (final JSONException jsone) {
										// Bad JSON
										Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
									}
								}
							}
						}
					}
				}
			} // end-test for >0 datasets
			
			dataList = Collections.unmodifiableList(dataList);
			if (dataDesc != null) {
				mPunchcardLocationsDataRef = new SoftReference<List<CBCognitoPunchcardLocationData>>(dataList);
			}
		}
		
		return dataList;
	}


	
	/**
	 * Gets the Cognito data descriptor to use. This descriptor is used
	 * to identify the Cognito datasets from which the various data types
	 * are stored. The object is lazy-loaded, i.e. it is first built upon calling
	 * this method. The object is then cached.
	 * @return The descriptor, or null if cannot be assembled.
	 */
	private synchronized final CBCognitoDataDescriptor getDataDescriptor() {
		if (mDataDescriptor == null) {
			try {
				// Built from the sync manager. A JSONException leaves the field null, which makes
				// every getter produce an empty list.
				mDataDescriptor = new CBCognitoDataDescriptor(mSyncManager);
			}
			catch (final JSONException jsone) {
				// Logged as an error, and not rethrown.
				Log.e(CBApplication.LOG_TAG, jsone.getMessage(), jsone);
			}
		}
		return mDataDescriptor;
	}


	@Override
	public synchronized final void clear() {
		// The descriptor is dropped too, so the next getter re-reads it from the sync manager
		// before rebuilding any list.
		mDataDescriptor = null;
		mLocationsDataRef = null;
		mCouponsDataRef = null;
		mCouponLocationsDataRef = null;
		mDynamicCouponLocationsDataRef = null;
		mPunchcardsDataRef = null;
		mPunchcardLocationsDataRef = null;
	}
}
