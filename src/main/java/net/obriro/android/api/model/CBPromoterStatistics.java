/*
 * Makes the SDK PromoterStatistics parcelable. writeToParcel writes the sent label and count, then
 * the sales label and total, and the private constructor reads them back in the same order and
 * types.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PromoterStatistics;

import org.json.JSONObject;

public final class CBPromoterStatistics extends PromoterStatistics implements Parcelable {

	public CBPromoterStatistics() {
		
		super();
		
	}
	
	public CBPromoterStatistics(JSONObject object) {
		
		super(object);
		
	}
	
	public CBPromoterStatistics(PromoterStatistics copy) {
		
		super(copy);
		
	}
	
	/**
	 * Reads String, int, String, float. Any change here has to be mirrored in writeToParcel, or
	 * later values are misread.
	 */
	private CBPromoterStatistics(Parcel in) {
		
		setPromotionsSentLabel(in.readString());
		setPromotionsSent(in.readInt());
		setTotalSalesLabel(in.readString());
		setTotalSales(in.readFloat());
		
	}
	
	public static final Parcelable.Creator<CBPromoterStatistics> CREATOR = new Parcelable.Creator<CBPromoterStatistics>() {

		public CBPromoterStatistics createFromParcel(Parcel in) {
			
			return new CBPromoterStatistics(in);
			
		}

		public CBPromoterStatistics[] newArray(int size) {
			return new CBPromoterStatistics[size];
		}

	};

	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(getPromotionsSentLabel());
		dest.writeInt(getPromotionsSent());
		dest.writeString(getTotalSalesLabel());
		dest.writeFloat(getTotalSales());
		
	}
	
}
