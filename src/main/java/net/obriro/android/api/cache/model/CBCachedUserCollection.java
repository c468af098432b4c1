/*
 * Adds a cache timestamp and a dirty flag to a user collection and keeps them when the object is
 * copied, turned into JSON or written to a Parcel. In each path the superclass handles its own
 * fields first and the two cache values follow. A timestamp that is not supplied defaults to
 * Long.MIN_VALUE, and the flag defaults to false.
 */
package net.obriro.android.api.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.offline.model.CBOfflineUserCollection;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBOfflineUserCollection with fields to keep track of whether the object's attributes are dirty or not and a timestamp
 * for when the object was cached.
 */
public final class CBCachedUserCollection extends CBOfflineUserCollection {

	private static final String JSON_KEY_CACHED_TIMESTAMP 	= "cached_timestamp";
	private static final String JSON_KEY_IS_DIRTY 			= "is_dirty";
	
	private long mCachedTimestamp;
	private boolean mIsDirty;

	// -- constructors.

	public CBCachedUserCollection() {
		
		super();
		
		mCachedTimestamp = Long.MIN_VALUE;
		mIsDirty = false;
		
	}
	
	public CBCachedUserCollection(final UserCollection userCollection) {
		
		super(userCollection);
		
		// Only another CBCachedUserCollection can pass on a timestamp and dirty flag; for any
		// other UserCollection the else branch sets the defaults.
		final CBCachedUserCollection cachedUserCollection = (userCollection instanceof CBCachedUserCollection) ? (CBCachedUserCollection) userCollection : null;
		if (cachedUserCollection != null) {
			mCachedTimestamp = cachedUserCollection.mCachedTimestamp;
			mIsDirty = cachedUserCollection.mIsDirty;
		}
		else {
			mCachedTimestamp = Long.MIN_VALUE;
			mIsDirty = false;
		}
		
	}
	
	public CBCachedUserCollection(final JSONObject json)
	{
		super(json);
		// optLong and optBoolean use the defaults when a key is missing or unreadable, so JSON
		// without the cache keys still yields a valid object.
		mCachedTimestamp = json.optLong(JSON_KEY_CACHED_TIMESTAMP, Long.MIN_VALUE);
		mIsDirty = json.optBoolean(JSON_KEY_IS_DIRTY, false);
	}
	  
	public CBCachedUserCollection(final Parcel parcel) {
		
		super(parcel);
		
		// The reads must stay in the same order as the writes in writeToParcel, or every value
		// after them in the parcel would be read out of place.
		setCachedTimestamp(parcel.readLong());
		setDirty(parcel.readByte() != 0);
		
	}
	

	// -- Parcelable compliance.

	public static final Parcelable.Creator<CBCachedUserCollection> CREATOR = new Parcelable.Creator<CBCachedUserCollection>() {
		
		@Override
		public final CBCachedUserCollection createFromParcel(final Parcel parcel) {
			
			return new CBCachedUserCollection(parcel);
			
		}

		@Override
		public final CBCachedUserCollection[] newArray(final int size) {
			
			return new CBCachedUserCollection[size];
			
		}
		
	};
	
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(getCachedTimestamp());
		// The flag is written as byte 1 or 0, and the Parcel constructor counts any non-zero byte
		// as dirty.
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
			
			// Both keys are added to the object returned by the superclass, so one JSON object
			// holds all fields.
			json.put(JSON_KEY_CACHED_TIMESTAMP, mCachedTimestamp);
			json.put(JSON_KEY_IS_DIRTY, mIsDirty);
			
		}
		catch (final JSONException je) {
			// The checked JSONException is wrapped so that toJSONObject can be called without a
			// try block.
			throw new RuntimeException(je);
		}
		
		return json;
		
	}

}
