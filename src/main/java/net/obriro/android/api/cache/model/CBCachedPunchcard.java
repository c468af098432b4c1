/*
 * Adds a cache timestamp and a dirty flag to a punchcard and keeps both through copying, JSON and
 * Parcel. Each constructor and serializer lets the superclass handle the punchcard fields first
 * and puts the two cache values after them. When no value is supplied, the timestamp is
 * Long.MIN_VALUE and the flag is false.
 */
package net.obriro.android.api.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.offline.model.CBOfflinePunchcard;
import net.obriro.sdk.model.Punchcard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBOfflinePunchcard with fields to keep track of whether the object's attributes are dirty or not and a timestamp
 * for when the object was cached.
 */
public final class CBCachedPunchcard extends CBOfflinePunchcard {

	private static final String JSON_KEY_CACHED_TIMESTAMP 	= "cached_timestamp";
	private static final String JSON_KEY_IS_DIRTY 			= "is_dirty";
	
	private long mCachedTimestamp;
	private boolean mIsDirty;

	// -- constructors.

	public CBCachedPunchcard() {
		
		super();
		
		mCachedTimestamp = Long.MIN_VALUE;
		mIsDirty = false;
		
	}
	
	public CBCachedPunchcard(final Punchcard punchcard) {
		
		super(punchcard);
		
		// A cast succeeds only for a CBCachedPunchcard source; any other Punchcard has no cache
		// values, so the defaults are set.
		final CBCachedPunchcard cachedPunchcard = (punchcard instanceof CBCachedPunchcard) ? (CBCachedPunchcard) punchcard : null;
		if (cachedPunchcard != null) {
			mCachedTimestamp = cachedPunchcard.mCachedTimestamp;
			mIsDirty = cachedPunchcard.mIsDirty;
		}
		else {
			mCachedTimestamp = Long.MIN_VALUE;
			mIsDirty = false;
		}
		
	}
	
	public CBCachedPunchcard(final JSONObject json)
	{
		super(json);
		
		// If the JSON lacks "cached_timestamp" or "is_dirty", or holds a value that cannot be
		// coerced, the defaults Long.MIN_VALUE and false are used.
		mCachedTimestamp = json.optLong(JSON_KEY_CACHED_TIMESTAMP, Long.MIN_VALUE);
		mIsDirty = json.optBoolean(JSON_KEY_IS_DIRTY, false);
	}
	  
	public CBCachedPunchcard(final Parcel parcel) {
		
		super(parcel);
		
		// The order must mirror writeToParcel: superclass data first, then the eight-byte
		// timestamp, then a single byte read as dirty when non-zero.
		setCachedTimestamp(parcel.readLong());
		setDirty(parcel.readByte() != 0);
		
	}
	

	// -- Parcelable compliance.

	public static final Parcelable.Creator<CBCachedPunchcard> CREATOR = new Parcelable.Creator<CBCachedPunchcard>() {
		
		@Override
		public final CBCachedPunchcard createFromParcel(final Parcel parcel) {
			
			return new CBCachedPunchcard(parcel);
			
		}

		@Override
		public final CBCachedPunchcard[] newArray(final int size) {
			
			return new CBCachedPunchcard[size];
			
		}
		
	};
	
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(getCachedTimestamp());
		// A single byte stores the flag as 1 or 0, because the constructor reads it back with
		// readByte.
		dest.writeByte((byte) (mIsDirty ? 1 : 0));
		
	}
	
	
	// -- accessors

	public final long getCachedTimestamp() {
		return mCachedTimestamp;
	}

	public final void setCachedTimestamp(long cachedInMillis) {
		mCachedTimestamp = cachedInMillis;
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
			
			json.put(JSON_KEY_CACHED_TIMESTAMP, mCachedTimestamp);
			json.put(JSON_KEY_IS_DIRTY, mIsDirty);
			
		}
		catch (final JSONException je) {
			// The JSONException is rethrown unchecked, so callers of toJSONObject need not declare
			// it.
			throw new RuntimeException(je);
		}
		
		return json;
		
	}

}
