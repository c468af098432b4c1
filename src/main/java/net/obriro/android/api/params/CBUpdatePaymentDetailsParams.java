/*
 * Makes the SDK's payment-details update parameters Parcelable. The card token is written as a
 * string and the full-access auto-renewal flag as a byte, and both are read back in that order. A
 * copy constructor turns an existing UpdatePaymentDetailsParams into this Parcelable form.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;

public final class CBUpdatePaymentDetailsParams extends UpdatePaymentDetailsParams implements Parcelable {
	public static final Parcelable.Creator<CBUpdatePaymentDetailsParams> CREATOR = new Parcelable.Creator<CBUpdatePaymentDetailsParams>() {

		@Override
		public CBUpdatePaymentDetailsParams createFromParcel(Parcel parcel) {
			return new CBUpdatePaymentDetailsParams(parcel);
		}

		@Override
		public CBUpdatePaymentDetailsParams[] newArray(int size) {
			return new CBUpdatePaymentDetailsParams[size];
		}
	};
	
	public CBUpdatePaymentDetailsParams() {
		super();
	}
	
	/**
	 * Builds a Parcelable copy from any UpdatePaymentDetailsParams via the superclass copy
	 * constructor.
	 */
	public CBUpdatePaymentDetailsParams(UpdatePaymentDetailsParams o) {
		super(o);
	}
	
	public CBUpdatePaymentDetailsParams(Parcel parcel) {
		setCardToken(parcel.readString());
		// Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
		setFullAccessAutoRenewal(parcel.readByte() != 0);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getCardToken());
		out.writeByte((byte) (isFullAccessAutoRenewal() ? 1 : 0));
	}
}
