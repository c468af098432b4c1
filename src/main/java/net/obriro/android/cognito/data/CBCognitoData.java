package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

/**
 * Abstract implementation of a simple Cognito data object.
 * All objects that encapsulate the data from a Cognito dataset must extend
 * this class.
 */
public abstract class CBCognitoData
		implements Parcelable {
	
	private final String mDatasetName;
	private final String mDatasetRecordKey;
	

	protected CBCognitoData(final Dataset dataset, final Record record) {
		// The dataset name and record key are captured at construction and are final. They still
		// identify the source record after the object is parcelled.
		mDatasetName = dataset.getDatasetMetadata().getDatasetName();
		mDatasetRecordKey = record.getKey();
	}
	
	protected CBCognitoData(final Parcel in) {
		mDatasetName = in.readString();
		mDatasetRecordKey = in.readString();
	}
	

	public final String getDatasetName() {
		return mDatasetName;
	}

	public final String getDatasetRecordKey() {
		return mDatasetRecordKey;
	}
	
	
	//
	// Parcelable
	//
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel out, int flags) {
		// These two strings always come first in the Parcel. Subclasses call super.writeToParcel
		// before writing, and read via super(in) before reading.
		out.writeString(mDatasetName);
		out.writeString(mDatasetRecordKey);
	}
}
