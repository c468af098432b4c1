/*
 * Makes the SDK's promoter-details request parameters Parcelable by writing the name and then the
 * code as strings, and reading them back in the same order through the inherited setters.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.SetPromoterDetailsParams;

public final class CBSetPromoterDetailsParams extends SetPromoterDetailsParams implements Parcelable {
	
	public static final Parcelable.Creator<CBSetPromoterDetailsParams> CREATOR = new Parcelable.Creator<CBSetPromoterDetailsParams>() {

        @Override
        public CBSetPromoterDetailsParams createFromParcel(Parcel parcel) {
            return new CBSetPromoterDetailsParams(parcel);
        }

        @Override
        public CBSetPromoterDetailsParams[] newArray(int size) {
            return new CBSetPromoterDetailsParams[size];
        }
    };

	/**
	 * Instantiates a new cBSetPromoterDetailsParams.
	 */
	public CBSetPromoterDetailsParams() {
		super();
	}
	
	/**
	 * Reads fields in the exact order writeToParcel wrote them; swapping either side would put the
	 * name into the code field. Null strings round-trip as null through Parcel's string methods.
	 */
	private CBSetPromoterDetailsParams(Parcel in) {
    	setName(in.readString());
    	setCode(in.readString());
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getName());
		out.writeString(getCode());
	}
	
}
