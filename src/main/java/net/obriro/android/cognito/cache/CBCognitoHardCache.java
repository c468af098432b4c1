/*
 * Memoizing cache in front of a CBCognitoSoftCache built from a CognitoSyncManager. Each getter
 * loads its list from the soft cache on the first call, stores it, and returns the stored list
 * afterwards. A null field means "not loaded yet"; a missing list from the soft cache is kept as
 * an empty list, and an empty list is returned as null. clear empties the soft cache and drops
 * every stored list, while populate loads all six at once. Getters, clear and populate all
 * synchronize on this instance, so a load never interleaves with a clear.
 */
package net.obriro.android.cognito.cache;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoDynamicCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.cognito.data.CBCognitoPunchcardLocationData;

public class CBCognitoHardCache extends CBCognitoCache {
	/**
	 * The only source of data; each list is read from it at most once between calls to clear.
	 */
	private final CBCognitoSoftCache mSoftCache;

	private List<CBCognitoCouponData> mCouponsData;
	private List<CBCognitoCouponLocationData> mCouponLocationsData;
	private List<CBCognitoPunchcardData> mPunchcardsData;
	private List<CBCognitoPunchcardLocationData> mPunchcardLocationsData;
	private List<CBCognitoDynamicCouponLocationData> mDynamicCouponLocationsData;
	private List<CBCognitoLocationData> mLocationsData;

	public CBCognitoHardCache(CognitoSyncManager syncManager) {
		super();

		mSoftCache = new CBCognitoSoftCache(syncManager);
	}

	@Override
	public synchronized List<CBCognitoLocationData> getLocationsData() {
		if(mLocationsData == null) {
			List<CBCognitoLocationData> result =
					mSoftCache.getLocationsData();
			// An empty list is stored in place of null, so the field stops being null. If the soft
			// cache has nothing, later calls return null without asking it again.
			result = result != null ? result :
					new ArrayList<CBCognitoLocationData>(0);
			mLocationsData = result;
		}

		// Callers receive the stored list instance itself, not a copy.
		return mLocationsData.size() > 0 ? mLocationsData : null;
	}

	@Override
	public synchronized List<CBCognitoCouponData> getCouponsData() {
		if(mCouponsData == null) {
			List<CBCognitoCouponData> result =
					mSoftCache.getCouponsData();
			result = result != null ? result :
					new ArrayList<CBCognitoCouponData>(0);
			mCouponsData = result;
		}

		return mCouponsData.size() > 0 ? mCouponsData : null;
	}

	@Override
	public synchronized List<CBCognitoCouponLocationData> getCouponLocationsData() {
		if(mCouponLocationsData == null) {
			List<CBCognitoCouponLocationData> result =
					mSoftCache.getCouponLocationsData();
			result = result != null ? result :
					new ArrayList<CBCognitoCouponLocationData>(0);
			mCouponLocationsData = result;
		}

		return mCouponLocationsData.size() > 0 ? mCouponLocationsData : null;
	}

	@Override
	public synchronized List<CBCognitoDynamicCouponLocationData> getDynamicCouponLocationsData() {
		if(mDynamicCouponLocationsData == null) {
			List<CBCognitoDynamicCouponLocationData> result =
					mSoftCache.getDynamicCouponLocationsData();
			result = result != null ? result :
					new ArrayList<CBCognitoDynamicCouponLocationData>(0);
			mDynamicCouponLocationsData = result;
		}

		return mDynamicCouponLocationsData.size() > 0 ?
				mDynamicCouponLocationsData : null;
	}

	@Override
	public synchronized List<CBCognitoPunchcardData> getPunchcardsData() {
		if(mPunchcardsData == null) {
			List<CBCognitoPunchcardData> result =
					mSoftCache.getPunchcardsData();
			result = result != null ? result :
					new ArrayList<CBCognitoPunchcardData>(0);
			mPunchcardsData = result;
		}

		return mPunchcardsData.size() > 0 ? mPunchcardsData : null;
	}

	@Override
	public synchronized List<CBCognitoPunchcardLocationData> getPunchcardLocationsData() {
		if(mPunchcardLocationsData == null) {
			List<CBCognitoPunchcardLocationData> result =
					mSoftCache.getPunchcardLocationsData();
			result = result != null ? result :
					new ArrayList<CBCognitoPunchcardLocationData>(0);
			mPunchcardLocationsData = result;
		}

		return mPunchcardLocationsData.size() > 0 ? mPunchcardLocationsData : null;
	}

	@Override
	public synchronized void clear() {
		mSoftCache.clear();

		// These are reset after the soft cache is cleared, so each getter's next call reloads from
		// the cleared soft cache.
		mLocationsData = null;
		mCouponLocationsData = null;
		mDynamicCouponLocationsData = null;
		mCouponsData = null;
		mPunchcardLocationsData = null;
		mPunchcardsData = null;
	}

	public synchronized void populate() {
		// Loads all six lists up front, so later getter calls skip the soft cache until clear is
		// called.
		getLocationsData();
		getCouponsData();
		getCouponLocationsData();
		getDynamicCouponLocationsData();
		getPunchcardsData();
		getPunchcardLocationsData();

	}

}
