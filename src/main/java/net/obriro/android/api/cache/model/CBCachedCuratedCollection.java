/*
 * Adds a cache timestamp and a dirty flag to a curated collection and carries both through
 * copying, JSON and Parcel. In each path the superclass constructor or serializer runs first and
 * the two extra values follow, so a reader must consume the superclass data before them. Values
 * that are not supplied default to Long.MIN_VALUE and not dirty.
 */
package net.obriro.android.api.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.offline.model.CBOfflineCuratedCollection;
import net.obriro.sdk.model.CuratedCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBOfflineCuratedCollection with fields to keep track of whether the object's attributes are dirty or not and a timestamp
 * for when the object was cached.
 */
public final class CBCachedCuratedCollection extends CBOfflineCuratedCollection {
	
	private static final String JSON_KEY_CACHED_TIMESTAMP 	= "cached_timestamp";
	private static final String JSON_KEY_IS_DIRTY 			= "is_dirty";
	
	private long mCachedTimestamp;
	private boolean mIsDirty;

	// -- constructors.

	public CBCachedCuratedCollection() {
		
		super();
		
		mCachedTimestamp = Long.MIN_VALUE;
		mIsDirty = false;
		
	}
	
	public CBCachedCuratedCollection(final CuratedCollection curatedCollection) {
		
		super(curatedCollection);
		
		// The cast succeeds only for a source of this same class; a plain CuratedCollection has no
		// cache values, so the else branch sets the defaults.
		final CBCachedCuratedCollection cachedCuratedCollection = (curatedCollection instanceof CBCachedCuratedCollection) ? (CBCachedCuratedCollection) curatedCollection : null;
		if (cachedCuratedCollection != null) {
			mCachedTimestamp = cachedCuratedCollection.mCachedTimestamp;
			mIsDirty = cachedCuratedCollection.mIsDirty;
		}
		else {
			mCachedTimestamp = Long.MIN_VALUE;
			mIsDirty = false;
		}
		
	}
	
	public CBCachedCuratedCollection(final JSONObject json)
	{
		super(json);
		
		// A missing or non-numeric "cached_timestamp" yields Long.MIN_VALUE, and a missing or
		// unreadable "is_dirty" yields false.
		mCachedTimestamp = json.optLong(JSON_KEY_CACHED_TIMESTAMP, Long.MIN_VALUE);
		mIsDirty = json.optBoolean(JSON_KEY_IS_DIRTY, false);
	}
	  
	public CBCachedCuratedCollection(final Parcel parcel) {
		
		super(parcel);
		
		// The order here must match writeToParcel exactly; reading the byte before the long would
		// misalign every later value in the parcel.
		setCachedTimestamp(parcel.readLong());
		setDirty(parcel.readByte() != 0);
		
	}
	

	// -- Parcelable compliance.

	public static final Parcelable.Creator<CBCachedCuratedCollection> CREATOR = new Parcelable.Creator<CBCachedCuratedCollection>() {
		
		@Override
		public final CBCachedCuratedCollection createFromParcel(final Parcel parcel) {
			
			return new CBCachedCuratedCollection(parcel);
			
		}

		@Override
		public final CBCachedCuratedCollection[] newArray(final int size) {
			
			return new CBCachedCuratedCollection[size];
			
		}
		
	};

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(getCachedTimestamp());
		// The flag is stored as one byte, 1 for dirty and 0 otherwise; the Parcel constructor
		// treats any non-zero byte as true.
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
			
			// Both keys are added to the object the superclass returns, so its fields and the
			// cache values end up in one JSON object.
			json.put(JSON_KEY_CACHED_TIMESTAMP, this.mCachedTimestamp);
			json.put(JSON_KEY_IS_DIRTY, mIsDirty);
			
		}
		catch (final JSONException je) {
			// Wrapping in RuntimeException keeps toJSONObject free of a checked exception.
			throw new RuntimeException(je);
		}
		
		return json;
		
	}
	
	
}
