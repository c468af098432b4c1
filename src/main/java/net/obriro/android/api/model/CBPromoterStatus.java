/*
 * Makes the SDK PromoterStatus parcelable, together with its two nested data classes.
 * writeToParcel writes six nullable children in a fixed order: affiliate, promoter, statistics,
 * leaderboard, promote data and become-promoter data. It first copies any child that is not
 * already its CB subclass into that subclass. The private constructor reads the same six slots in
 * the same order, each with the matching class loader, and casts them back.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.PromoterLeaderboard;
import net.obriro.sdk.model.PromoterStatistics;
import net.obriro.sdk.model.PromoterStatus;

import org.json.JSONObject;

public final class CBPromoterStatus extends PromoterStatus implements Parcelable {

	/**
	 * Parcelable form of the become-promoter data: its button label and instructions are written
	 * and read back as two strings in the same order.
	 */
	public static final class CBBecomePromoterData extends PromoterStatus.BecomePromoterData implements Parcelable {

		public CBBecomePromoterData() {
			
			super();
			
		}
		
		public CBBecomePromoterData(JSONObject object) {
			
			super(object);
			
		}
		
		public CBBecomePromoterData(PromoterStatus.BecomePromoterData copy) {
			
			super(copy);
			
		}
		
		/**
		 * Reads the button label first, then the instructions, matching writeToParcel.
		 */
		private CBBecomePromoterData(Parcel in) {
			
			setButtonLabel(in.readString());
			setInstructions(in.readString());
			
		}
		
		public static final Parcelable.Creator<CBBecomePromoterData> CREATOR = new Parcelable.Creator<CBBecomePromoterData>() {

			public CBBecomePromoterData createFromParcel(Parcel in) {
				
				return new CBBecomePromoterData(in);
				
			}

			public CBBecomePromoterData[] newArray(int size) {
				return new CBBecomePromoterData[size];
			}

		};

		@Override
		public int describeContents() {
			
			return 0;
			
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(getButtonLabel());
			dest.writeString(getInstructions());
			
		}
		
	}

	/**
	 * Parcelable form of the promote data, carrying its button label, instructions and message as
	 * three strings.
	 */
	public static final class CBPromoteData extends PromoterStatus.PromoteData implements Parcelable {

		public CBPromoteData() {
			
			super();
			
		}
		
		public CBPromoteData(JSONObject object) {
			
			super(object);
			
		}
		
		public CBPromoteData(PromoterStatus.PromoteData copy) {
			
			super(copy);
			
		}
		
		/**
		 * Reads label, instructions and message in the order writeToParcel writes them.
		 */
		private CBPromoteData(Parcel in) {
			
			setButtonLabel(in.readString());
			setInstructions(in.readString());
			setMessage(in.readString());
			
		}
		
		public static final Parcelable.Creator<CBPromoteData> CREATOR = new Parcelable.Creator<CBPromoteData>() {

			public CBPromoteData createFromParcel(Parcel in) {
				
				return new CBPromoteData(in);
				
			}

			public CBPromoteData[] newArray(int size) {
				return new CBPromoteData[size];
			}

		};

		@Override
		public int describeContents() {
			
			return 0;
			
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(getButtonLabel());
			dest.writeString(getInstructions());
			dest.writeString(getMessage());
			
		}
		
	}

	public CBPromoterStatus() {
		
		super();
		
	}
	
	public CBPromoterStatus(JSONObject object) {
		
		super(object);
		
	}
	
	public CBPromoterStatus(PromoterStatus copy) {
		
		super(copy);
		
	}

	/**
	 * Each slot is read with the loader of the class the writer converted it to, so the casts
	 * hold. A slot written as null reads back as null.
	 */
	private CBPromoterStatus(Parcel in) {

		setAffiliate((CBAffiliate) in.readParcelable(CBAffiliate.class.getClassLoader()));
		setPromoter((CBPromoter) in.readParcelable(CBPromoter.class.getClassLoader()));
		setStatistics((CBPromoterStatistics) in.readParcelable(CBPromoterStatistics.class.getClassLoader()));
		setLeaderboard((CBPromoterLeaderboard) in.readParcelable(CBPromoterLeaderboard.class.getClassLoader()));
		setPromoteData((CBPromoteData) in.readParcelable(CBPromoteData.class.getClassLoader()));
		setBecomePromoterData((CBBecomePromoterData) in.readParcelable(CBBecomePromoterData.class.getClassLoader()));
		
	}
	
	public static final Parcelable.Creator<CBPromoterStatus> CREATOR = new Parcelable.Creator<CBPromoterStatus>() {

		public CBPromoterStatus createFromParcel(Parcel in) {
			
			return new CBPromoterStatus(in);
			
		}

		public CBPromoterStatus[] newArray(int size) {
			return new CBPromoterStatus[size];
		}

	};

	@Override
	public int describeContents() {

		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Every child follows the same pattern: a null is written as a null parcelable to keep the
		// slot count fixed, and a non-CB instance is copied into its CB subclass so it can be
		// parceled and cast on read.
		Affiliate affiliate = getAffiliate();
		
		if (affiliate != null) {
			
			if (!(affiliate instanceof CBAffiliate)) {
				
				affiliate = new CBAffiliate(affiliate);
				
			}
			
			dest.writeParcelable((Parcelable) affiliate, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}
		

		Promoter promoter = getPromoter();
		
		if (promoter != null) {
			
			if (!(promoter instanceof CBPromoter)) {
				
				promoter = new CBPromoter(promoter);
				
			}
			
			dest.writeParcelable((Parcelable) promoter, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}
		

		// Statistics is converted to CBPromoterStatistics so the third slot matches the
		// constructor's cast.
		PromoterStatistics statistics = getStatistics();
		
		if (statistics != null) {
			
			if (!(statistics instanceof CBPromoterStatistics)) {
				
				statistics = new CBPromoterStatistics(statistics);
				
			}
			
			dest.writeParcelable((Parcelable) statistics, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}

		// Leaderboard is converted to CBPromoterLeaderboard, which also converts its own rankings
		// when written.
		PromoterLeaderboard leaderboard = getLeaderboard();

		if (leaderboard != null) {
			
			if (!(leaderboard instanceof CBPromoterLeaderboard)) {
				
				leaderboard = new CBPromoterLeaderboard(leaderboard);
				
			}
			
			dest.writeParcelable((Parcelable) leaderboard, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}


		// Written fifth to match the constructor's CBPromoteData read.
		PromoteData promoteData = getPromoteData();
		
		if (promoteData != null) {
			
			if (!(promoteData instanceof CBPromoteData)) {
				
				promoteData = new CBPromoteData(promoteData);
				
			}
			
			dest.writeParcelable((Parcelable) promoteData, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}


		// Written last. The constructor reads this slot last as a CBBecomePromoterData.
		BecomePromoterData becomePromoterData = getBecomePromoterData();
		
		if (becomePromoterData != null) {
			
			if (!(becomePromoterData instanceof CBBecomePromoterData)) {
				
				becomePromoterData = new CBBecomePromoterData(becomePromoterData);
				
			}
			
			dest.writeParcelable((Parcelable) becomePromoterData, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}
		
	}
	
}
