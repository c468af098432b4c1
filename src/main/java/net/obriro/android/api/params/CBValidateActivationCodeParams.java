/*
 * Makes the SDK's activation-code validation parameters Parcelable: a single code string is
 * written and read back. A copy constructor wraps an existing ValidateActivationCodeParams so it
 * can be parcelled.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.ValidateActivationCodeParams;

public final class CBValidateActivationCodeParams extends ValidateActivationCodeParams implements Parcelable {
	
	public static final Parcelable.Creator<CBValidateActivationCodeParams> CREATOR = new Parcelable.Creator<CBValidateActivationCodeParams>() {

        @Override
        public CBValidateActivationCodeParams createFromParcel(Parcel parcel) {
            return new CBValidateActivationCodeParams(parcel);
        }

        @Override
        public CBValidateActivationCodeParams[] newArray(int size) {
            return new CBValidateActivationCodeParams[size];
        }
    };

	public CBValidateActivationCodeParams() {
		super();
	}
	
	/**
	 * Copies from any ValidateActivationCodeParams through the superclass copy constructor, giving
	 * a Parcelable form of plain SDK params.
	 */
	public CBValidateActivationCodeParams(ValidateActivationCodeParams params) {
		super(params);
	}

	/**
	 * Reads the single string that writeToParcel wrote; a null code comes back as null.
	 */
	private CBValidateActivationCodeParams(Parcel parcel) {
		setCode(parcel.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getCode());
	}
}
