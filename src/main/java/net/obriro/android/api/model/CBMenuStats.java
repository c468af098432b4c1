package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.MenuStats;

import org.json.JSONObject;

/**
 * This class adds parcelable capability to the {@link MenuStats} class.
 */
public final class CBMenuStats extends MenuStats implements Parcelable {

	/**
	 * The parcel constructor restores only the lists count.
	 */
	public static final Parcelable.Creator<CBMenuStats> CREATOR = new Parcelable.Creator<CBMenuStats>() {
		public CBMenuStats createFromParcel(final Parcel src) {
			return new CBMenuStats(src);
		}

		public CBMenuStats[] newArray(final int size) {
			return new CBMenuStats[size];
		}
	};

	/**
	 * Primary Constructor
	 */
	public CBMenuStats() {
		super();
	}

	/**
	 * Constructor that populates fields using an existing {@link MenuStats} object.
	 * 
	 * @param menuStats {@link MenuStats}
	 */
	public CBMenuStats(final MenuStats menuStats) {
		super(menuStats);
	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject {@link JSONObject}
	 */
	public CBMenuStats(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBMenuStats(final Parcel parcel) {

		/* Set instance variables */
		setListsCount(parcel.readInt());

	}

	public final int describeContents() {
		return 0;
	}

	/**
	 * Only the lists count is parcelled. The constructor reads one int back, so other MenuStats
	 * state does not survive a round trip.
	 */
	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeInt(getListsCount());

	}

}
