/*
 * Makes the SDK Promoter parcelable. The private parcel constructor reads id, code, name and
 * affiliate in the same order writeToParcel writes them, and CREATOR exposes that constructor to
 * Android. A non-parcelable affiliate is copied into a CBAffiliate before writing, so the reader's
 * cast succeeds.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.Promoter;

import org.json.JSONObject;

public final class CBPromoter extends Promoter implements Parcelable {

	public CBPromoter() {
		
		super();
		
	}
	
	public CBPromoter(JSONObject object) {
		
		super(object);
		
	}
	
	public CBPromoter(Promoter copy) {
		
		super(copy);
		
	}
	
	/**
	 * The read order must mirror writeToParcel. The affiliate cast depends on the writer
	 * converting it first.
	 */
	private CBPromoter(Parcel in) {
		
		setId(in.readInt());
		setCode(in.readString());
		setName(in.readString());
		setAffiliate((CBAffiliate) in.readParcelable(CBAffiliate.class.getClassLoader()));

	}
	
	public static final Parcelable.Creator<CBPromoter> CREATOR = new Parcelable.Creator<CBPromoter>() {

		public CBPromoter createFromParcel(Parcel in) {
			
			return new CBPromoter(in);
			
		}

		public CBPromoter[] newArray(int size) {
			return new CBPromoter[size];
		}

	};

	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(getId());
		dest.writeString(getCode());
		dest.writeString(getName());
		
		Affiliate affiliate = getAffiliate();
		
		// A null is written explicitly so the read side still finds a slot and gets null back.
		if (affiliate != null) {
			
			if (!(affiliate instanceof CBAffiliate)) {
				
				affiliate = new CBAffiliate(affiliate);
				
			}
			
			dest.writeParcelable((Parcelable) affiliate, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}

	}
	
}
