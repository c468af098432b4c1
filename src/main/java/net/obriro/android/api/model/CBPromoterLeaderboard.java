/*
 * Makes the SDK PromoterLeaderboard parcelable. The parcel holds the title, then a ranking count,
 * then the ranking array only when that count is positive. Each ranking is converted into a
 * parcelable CBPromoterRanking where needed. The constructor reads this layout back in the same
 * order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PromoterLeaderboard;
import net.obriro.sdk.model.PromoterRanking;

import org.json.JSONObject;

public final class CBPromoterLeaderboard extends PromoterLeaderboard implements Parcelable {

	public CBPromoterLeaderboard() {
		
		super();
		
	}

	public CBPromoterLeaderboard(JSONObject object) {
		
		super(object);
		
	}

	public CBPromoterLeaderboard(PromoterLeaderboard copy) {
		
		super(copy);
		
	}

	/**
	 * After a round trip, both a null and an empty ranking array come back as null, because either
	 * is written as count 0.
	 */
	private CBPromoterLeaderboard(Parcel in) {

		setTitle(in.readString());

		PromoterRanking[] rankings;
		
		int count = in.readInt();
		
		if (count > 0) {

			rankings = new PromoterRanking[count];

			// Uses the CBPromoterRanking class loader so the elements can be rebuilt through that
			// class's CREATOR.
			Parcelable[] parcelables = in.readParcelableArray(CBPromoterRanking.class.getClassLoader());
			
			for (int index=0; index < count; index ++) {
				
				// The cast holds because the writer only stores PromoterRanking instances, or
				// nulls, in the array.
				rankings[index] = (PromoterRanking) parcelables[index];
				
			}

		} else {

			rankings = null;
			
		}

		setRankings(rankings);
		
	}
	
	public static final Parcelable.Creator<CBPromoterLeaderboard> CREATOR = new Parcelable.Creator<CBPromoterLeaderboard>() {

		public CBPromoterLeaderboard createFromParcel(Parcel in) {
			
			return new CBPromoterLeaderboard(in);
			
		}

		public CBPromoterLeaderboard[] newArray(int size) {
			return new CBPromoterLeaderboard[size];
		}

	};

	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(getTitle());
		
		PromoterRanking[] rankings = getRankings();
		
		// A null array is written as count 0, and no array follows it in the parcel.
		int count = rankings != null ? rankings.length : 0;
		
		dest.writeInt(count);

		if (count > 0) {

			Parcelable[] parcelables = new Parcelable[count];

			for (int index=0; index < count; index ++) {
				
				PromoterRanking ranking = rankings[index];
				
				// Null entries stay null inside the array, and only non-parcelable rankings are
				// copied into CBPromoterRanking.
				if (ranking != null && !(ranking instanceof Parcelable)) {
					
					ranking = new CBPromoterRanking(ranking);
					
				}
				
				parcelables[index] = (Parcelable) ranking;
				
			}

			dest.writeParcelableArray(parcelables, flags);

		}
		
	}
	
}
