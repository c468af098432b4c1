/*
 * Adds a cache timestamp and a dirty flag to a location and carries them through copying, JSON,
 * Parcel, copy() and clone(). It has no no-argument constructor, and the Parcel constructor is
 * private, so a parcel is read back only through CREATOR. Every path handles the superclass fields
 * first and the two cache values after them.
 */
package net.obriro.android.api.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.sdk.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CBOfflineLocation with fields to keep track of whether the object's attributes are dirty or not and a timestamp
 * for when the object was cached.
 */
public final class CBCachedLocation extends CBOfflineLocation {
	
	private static final String JSON_KEY_CACHED_TIMESTAMP 	= "cached_timestamp";
	private static final String JSON_KEY_IS_DIRTY 			= "is_dirty";
	
	private long mCachedTimestamp;
	private boolean mIsDirty;

	// -- constructors.

	public CBCachedLocation(final Location location)
	{	
		super(location);
		
		// Cache values are inherited only from another CBCachedLocation; any other Location starts
		// with Long.MIN_VALUE and not dirty.
		final CBCachedLocation cachedLocation = (location instanceof CBCachedLocation) ? (CBCachedLocation) location : null;
		if (cachedLocation != null) 
		{
			this.mCachedTimestamp = cachedLocation.mCachedTimestamp;
			mIsDirty = cachedLocation.mIsDirty;
		}
		else 
		{
			this.mCachedTimestamp = Long.MIN_VALUE;
			mIsDirty = false;
		}
		
	}
	
	public CBCachedLocation(final JSONObject json)
	{
		super(json);
		
		// When the keys are absent or unreadable, optLong and optBoolean fall back to
		// Long.MIN_VALUE and false.
		this.mCachedTimestamp = json.optLong(JSON_KEY_CACHED_TIMESTAMP, Long.MIN_VALUE);
		mIsDirty = json.optBoolean(JSON_KEY_IS_DIRTY, false);
	}
	  
	private CBCachedLocation(final Parcel parcel) {
		
		super(parcel);
		
		// The long and the byte must be read in the same order writeToParcel writes them, after
		// the superclass has consumed its own data.
		setCachedTimestamp(parcel.readLong());
		setDirty(parcel.readByte() != 0);
		
	}
	

	// -- Parcelable compliance.

	public static final Parcelable.Creator<CBCachedLocation> CREATOR = new Parcelable.Creator<CBCachedLocation>() {
		
		@Override
		public final CBCachedLocation createFromParcel(final Parcel parcel) {
			
			return new CBCachedLocation(parcel);
			
		}

		@Override
		public final CBCachedLocation[] newArray(final int size) {
			
			return new CBCachedLocation[size];
			
		}
		
	};

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(getCachedTimestamp());
		// A dirty flag of true is written as byte 1, false as 0.
		dest.writeByte((byte) (mIsDirty ? 1 : 0));
		
	}
	
	
	// -- accessors

	public final long getCachedTimestamp() {
		return mCachedTimestamp;
	}

	public final void setCachedTimestamp(final long cachedInMillis) {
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
	public void copy(Location source) {
		// Unlike the copy constructor, copy() leaves this object's timestamp and dirty flag
		// untouched when the source is not a CBCachedLocation; it does not reset them to the
		// defaults.
		super.copy(source);

		final CBCachedLocation cachedLocation = (source instanceof CBCachedLocation) ? (CBCachedLocation) source : null;
		if (cachedLocation != null) 
		{
			this.mCachedTimestamp = cachedLocation.mCachedTimestamp;
			mIsDirty = cachedLocation.mIsDirty;
		}
		
	}
	
	@Override
	public JSONObject toJSONObject() {

		final JSONObject json = super.toJSONObject();
		
		try {
			
			json.put(JSON_KEY_CACHED_TIMESTAMP, this.mCachedTimestamp);
			json.put(JSON_KEY_IS_DIRTY, mIsDirty);
			
		}
		catch (final JSONException je) {
			// The JSONException becomes unchecked so callers of toJSONObject need not handle it.
			throw new RuntimeException(je);
		}
		
		return json;
		
	}
	
	@Override
	public CBCachedLocation clone() {

		// The copy constructor already copies both cache values when given a CBCachedLocation, as
		// it is here, so the clone matches this object's timestamp and flag.
		final CBCachedLocation clone = new CBCachedLocation(this);
		
		clone.mCachedTimestamp = this.mCachedTimestamp;
		clone.mIsDirty = this.mIsDirty;
		
		return clone;

	}
	
}
