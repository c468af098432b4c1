/*
 * Mutable record for one scheduled work item (id, target id, due timestamp, executor class and a
 * data string) that can travel in a Parcel. The copy constructor copies each field. writeToParcel
 * and the private Parcel constructor must keep the same order (long, string, long, serializable
 * class, string), because the parcel is read back by position. The id stays INVALID_ID until setId
 * is called.
 */
package net.obriro.android.worker;

import android.os.Parcel;
import android.os.Parcelable;

public final class CBScheduledWork implements Parcelable {

	public static final Parcelable.Creator<CBScheduledWork> CREATOR = new Parcelable.Creator<CBScheduledWork>() {
		public final CBScheduledWork createFromParcel(Parcel in) {
			return new CBScheduledWork(in);
		}

		public final CBScheduledWork[] newArray(int size) {
			return new CBScheduledWork[size];
		}
    };

	/**
	 * Boxed Long.MIN_VALUE, used as the default for mId before an id is assigned.
	 */
	public static final Long INVALID_ID = Long.MIN_VALUE;

	private long mId = INVALID_ID;
	private String mTargetId = null;
	/**
	 * Zero is the unset value; CBWorkManager.schedule rejects timestamps of zero or less.
	 */
	private long mTimestamp = 0l;
	private Class<? extends WorkExecutor> mWorkExecutorClass = null;
	private String mData = null;

	public CBScheduledWork() {
		super();
	}

	public CBScheduledWork(CBScheduledWork copy) {
		super();
		mId = copy.mId;
		mTargetId = copy.mTargetId;
		mTimestamp = copy.mTimestamp;
		mWorkExecutorClass = copy.mWorkExecutorClass;
		mData = copy.mData;
	}

	private CBScheduledWork(Parcel in) {
		super();
		mId = in.readLong();
		mTargetId = in.readString();
		mTimestamp = in.readLong();
		// The executor Class can go through writeSerializable/readSerializable because Class is
		// Serializable; the cast back is unchecked.
		mWorkExecutorClass = (Class<? extends WorkExecutor>)in.readSerializable();
		mData = in.readString();
	}

	public final long getId() {
		return mId;
	}

	public final void setId(long id) {
		mId = id;
	}

	public final String getTargetId() {
		return mTargetId;
	}

	public final void setTargetId(String targetId) {
		mTargetId = targetId;
	}

	public final long getTimestamp() {
		return mTimestamp;
	}

	public final void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public final Class<? extends WorkExecutor> getWorkExecutorClass() {
		return mWorkExecutorClass;
	}

	public final void setWorkExecutorClass(Class<? extends WorkExecutor> workExecutorClass) {
		mWorkExecutorClass = workExecutorClass;
	}

	public final String getData() {
		return mData;
	}

	public final void setData(String data) {
		mData = data;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		out.writeString(mTargetId);
		out.writeLong(mTimestamp);
		out.writeSerializable(mWorkExecutorClass);
		out.writeString(mData);
	}
}
