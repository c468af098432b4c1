/*
 * Makes the SDK's saving-update parameters Parcelable. Redemption id, saved amount and total
 * transaction value are all written as strings and read back in the same order. Because the
 * amounts travel as text, whatever format the setters hold is kept exactly.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateSavingParams;

public final class CBUpdateSavingParams extends UpdateSavingParams implements Parcelable {
	
	public static final Parcelable.Creator<CBUpdateSavingParams> CREATOR = new Parcelable.Creator<CBUpdateSavingParams>() {

        @Override
        public CBUpdateSavingParams createFromParcel(Parcel parcel) {
            return new CBUpdateSavingParams(parcel);
        }

        @Override
        public CBUpdateSavingParams[] newArray(int size) {
            return new CBUpdateSavingParams[size];
        }
    };

	public CBUpdateSavingParams() {
		super();
	}

	/**
	 * Field order must mirror writeToParcel; all three values are strings, so a mismatch would not
	 * fail but would silently swap values.
	 */
	private CBUpdateSavingParams(Parcel parcel) {
		setRedemptionId(parcel.readString());
		setSavedAmount(parcel.readString());
		setTotalTransactionValue(parcel.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getRedemptionId());
		out.writeString(getSavedAmount());
		out.writeString(getTotalTransactionValue());
	}
}
