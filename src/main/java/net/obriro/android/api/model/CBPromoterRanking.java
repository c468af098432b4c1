/*
 * Makes the SDK PromoterRanking parcelable by writing its index, name and amount, and reading them
 * back in the same order through CREATOR and the private constructor.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PromoterRanking;

import org.json.JSONObject;

public final class CBPromoterRanking extends PromoterRanking implements Parcelable {

	public CBPromoterRanking() {
		
		super();
		
	}
	
	public CBPromoterRanking(JSONObject object) {
		
		super(object);
		
	}
	
	public CBPromoterRanking(PromoterRanking copy) {
		
		super(copy);
		
	}
	
	/**
	 * The read order and types (int, String, float) must match writeToParcel exactly.
	 */
	private CBPromoterRanking(Parcel in) {
		
		setIndex(in.readInt());
		setName(in.readString());
		setAmount(in.readFloat());
		
	}
	
	public static final Parcelable.Creator<CBPromoterRanking> CREATOR = new Parcelable.Creator<CBPromoterRanking>() {

		public CBPromoterRanking createFromParcel(Parcel in) {
			
			return new CBPromoterRanking(in);
			
		}

		public CBPromoterRanking[] newArray(int size) {
			return new CBPromoterRanking[size];
		}

	};

	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(getIndex());
		dest.writeString(getName());
		dest.writeFloat(getAmount());
		
	}
	
}
