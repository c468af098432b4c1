/*
 * Describes one sync job as a numeric id, a Cognito dataset name and a sync count, and can be
 * passed between Android components as a Parcelable. The default constructor uses Long.MIN_VALUE
 * for an id or count that has not been set.
 */
package net.obriro.android.cognito;

import android.os.Parcel;
import android.os.Parcelable;

public final class CBCognitoSyncTask implements Parcelable {
	
	private long mId;
	private String mDatasetName;
	private long mSyncCount;
	
	public CBCognitoSyncTask() {
		super();
		mId = Long.MIN_VALUE;
		mDatasetName = null;
		mSyncCount = Long.MIN_VALUE;
	}
	
	/**
	 * Copies all three fields; a null argument throws NullPointerException.
	 */
	public CBCognitoSyncTask(final CBCognitoSyncTask other) {
		super();
		mId = other.mId;
		mDatasetName = other.mDatasetName;
		mSyncCount = other.mSyncCount;
	}
	
	public final long getId() {
		return mId;
	}
	
	public final void setId(final long inId) {
		mId = inId;
	}
	
	public final String getDatasetName() {
		return mDatasetName;
	}
	
	public final void setDatasetName(final String inDatasetName) {
		mDatasetName = inDatasetName;
	}
	
	public final long getSyncCount() {
		return mSyncCount;
	}
	
	public final void setSyncCount(final long inSyncCount) {
		mSyncCount = inSyncCount;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: long, string, long.
	 * Changing one order without the other makes every field read back wrong.
	 */
	private CBCognitoSyncTask(final Parcel inParcel) {
		mId = inParcel.readLong();
		mDatasetName = inParcel.readString();
		mSyncCount = inParcel.readLong();
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel inParcel, final int inFlags) {
		inParcel.writeLong(mId);
		inParcel.writeString(mDatasetName);
		inParcel.writeLong(mSyncCount);
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CBCognitoSyncTask> CREATOR = new Parcelable.Creator<CBCognitoSyncTask>() {

		@Override
		public final CBCognitoSyncTask createFromParcel(final Parcel inParcel) {
			return new CBCognitoSyncTask(inParcel);
		}

		@Override
		public final CBCognitoSyncTask[] newArray(final int size) {
			return new CBCognitoSyncTask[size];
		}
		
	};

}
