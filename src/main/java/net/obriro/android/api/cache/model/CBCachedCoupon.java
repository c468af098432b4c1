/*
 * Adds two cache values, a timestamp and a dirty flag, to a coupon and keeps them through each way
 * the object is built or saved: copying, JSON and Parcel. Each path lets the superclass handle the
 * coupon fields first and then reads or writes the two extra values after them, so both the JSON
 * object and the parcel hold the superclass data before the cache values.
 */
package net.obriro.android.api.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.sdk.model.Coupon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBOfflineCoupon with fields to keep track of whether the object's attributes are dirty or not and a timestamp
 * for when the object was cached.
 */
public final class CBCachedCoupon extends CBOfflineCoupon {
	
	private static final String JSON_KEY_CACHED_TIMESTAMP 	= "cached_timestamp";
	private static final String JSON_KEY_IS_DIRTY 			= "is_dirty";
	
	/**
	 * Long.MIN_VALUE is the default whenever no timestamp is supplied: from the no-argument
	 * constructor, from a source that is not a CBCachedCoupon, or from JSON without the key.
	 */
	private long mCachedTimestamp;
	private boolean mIsDirty;

	// -- constructors.

	public CBCachedCoupon() {
		
		super();
		
		mCachedTimestamp = Long.MIN_VALUE;
		mIsDirty = false;
		
	}
	
	public CBCachedCoupon(final Coupon coupon) {
		
		super(coupon);
		
		// Only a source of this same class has cache values to inherit; any other Coupon starts
		// with Long.MIN_VALUE and not dirty.
		final CBCachedCoupon cachedCoupon = (coupon instanceof CBCachedCoupon) ? (CBCachedCoupon) coupon : null;
		if (cachedCoupon != null) {
			mCachedTimestamp = cachedCoupon.mCachedTimestamp;
			mIsDirty = cachedCoupon.mIsDirty;
		}
		else {
			mCachedTimestamp = Long.MIN_VALUE;
			mIsDirty = false;
		}
		
	}
	
	public CBCachedCoupon(final JSONObject json)
	{
		super(json);
		
		// optLong and optBoolean return the given defaults when the key is absent or its value
		// cannot be coerced, so JSON without these keys still loads.
		mCachedTimestamp = json.optLong(JSON_KEY_CACHED_TIMESTAMP, Long.MIN_VALUE);
		mIsDirty = json.optBoolean(JSON_KEY_IS_DIRTY, false);
	}
	  
	public CBCachedCoupon(final Parcel parcel) {
		
		super(parcel);
		
		// Reads must follow the order writeToParcel writes: superclass data, then the long, then
		// one byte where any non-zero value means dirty.
		setCachedTimestamp(parcel.readLong());
		setDirty(parcel.readByte() != 0);
		
	}
	

	// -- Parcelable compliance.

	public static final Parcelable.Creator<CBCachedCoupon> CREATOR = new Parcelable.Creator<CBCachedCoupon>() {
		
		@Override
		public final CBCachedCoupon createFromParcel(final Parcel parcel) {
			
			return new CBCachedCoupon(parcel);
			
		}

		@Override
		public final CBCachedCoupon[] newArray(final int size) {
			
			return new CBCachedCoupon[size];
			
		}
		
	};

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(getCachedTimestamp());
		dest.writeByte((byte) (mIsDirty ? 1 : 0));
		
	}
	
	
	// -- accessors

	public final long getCachedTimestamp() {
		return mCachedTimestamp;
	}

	public final void setCachedTimestamp(long cachedInMillis) {
		this.mCachedTimestamp = cachedInMillis;
	}
	
	public boolean isDirty() {
		return mIsDirty;
	}
	
	public void setDirty(final boolean isDirty) {
		mIsDirty = isDirty;
	}
	
	
	// -- object proper.
	
	@Override
	public JSONObject toJSONObject() {

		final JSONObject json = super.toJSONObject();
		
		try {
			
			json.put(JSON_KEY_CACHED_TIMESTAMP, this.mCachedTimestamp);
			json.put(JSON_KEY_IS_DIRTY, mIsDirty);
			
		}
		catch (final JSONException je) {
			// The JSONException is rethrown unchecked, so callers of toJSONObject need not declare
			// or catch it.
			throw new RuntimeException(je);
		}
		
		return json;
		
	}
	
	
}
