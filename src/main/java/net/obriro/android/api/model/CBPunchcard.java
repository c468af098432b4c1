/*
 * Extends the SDK Punchcard with a pending punches count that travels in JSON under
 * "pending_punches" and in the parcel. It adds a parcel format for all punchcard fields plus its
 * redemption locations. Identity depends only on getId: equals and hashCode both follow the id
 * comparison in compareTo, so they stay consistent with each other.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import net.obriro.android.CBApplication;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardRedemptionLocation;
import net.obriro.sdk.model.RedemptionLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class CBPunchcard extends Punchcard implements CBRedeemable, Comparable<Punchcard> {

	/**
	 * JSON key read by the JSONObject constructor and written by toJSONObject, so the count
	 * survives a JSON round trip.
	 */
	private static final String
			JSON_KEY_PENDING_PUNCHES = "pending_punches";

	public static final Parcelable.Creator<CBPunchcard> CREATOR = new Parcelable.Creator<CBPunchcard>() {

		public CBPunchcard createFromParcel(Parcel in) {

			return new CBPunchcard(in);

		}

		public CBPunchcard[] newArray(int size) {
			return new CBPunchcard[size];
		}

	};

	/**
	 * Defaults to 0 when no constructor sets it.
	 */
	private int mPendingPunches;

	public final int getPendingPunches() {

		return mPendingPunches;

	}

	public final void setPendingPunches(int pendingPunches) {

		mPendingPunches = pendingPunches;

	}

	public CBPunchcard() {

		super();

	}

	/**
	 * Only a CBPunchcard source carries a pending count. Copying a plain Punchcard leaves it at 0.
	 */
	public CBPunchcard(Punchcard copy) {

		super(copy);

		CBPunchcard punchcard = (copy instanceof CBPunchcard) ? (CBPunchcard) copy : null;

		if (punchcard != null) {

			mPendingPunches = punchcard.getPendingPunches();

		}

	}

	public CBPunchcard(JSONObject object) {

		super(object);

		// A missing key yields 0.
		mPendingPunches = object.optInt(JSON_KEY_PENDING_PUNCHES, 0);

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with the pending count between
	 * the added punches and the first-time-code flag.
	 */
	protected CBPunchcard(Parcel in) {

		this();

		setPunchcardId(in.readString());
		setUserPunchcardId(in.readString());
		setOrganizationId(in.readString());
		setOrganizationName(in.readString());
		setOffer(in.readString());
		setOfferDetails(in.readString());
		setMessage(in.readString());
		setLogoUrl(in.readString());
		setBrandingUrl(in.readString());
		setPunchesRequired(in.readInt());
		setPunches(in.readInt());
		setPunchesAdded(in.readInt());
		setPendingPunches(in.readInt());
		setUsedFirstTimeCode(in.readByte() == 0 ? false : true);
		setRedemptionExpiration(in.readString());
		setRedemptionExpirationDate(in.readString());

		int count = in.readInt();

		if (count > 0) {

			RedemptionLocation[] redemptionLocations = new RedemptionLocation[count];
			// Elements are rebuilt with this class's loader and then cast to RedemptionLocation.
			Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());

			for (int index=0; index < count; index ++) {

				redemptionLocations[index] = (RedemptionLocation) parcelables[index];

			}

			setRedemptionLocations(redemptionLocations);

		} else {

			// A count of 0 restores null, so an empty location array comes back as null.
			setRedemptionLocations(null);

		}

	}

	@Override
	public int describeContents() {

		return 0;

	}

	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(getPunchcardId());
		dest.writeString(getUserPunchcardId());
		dest.writeString(getOrganizationId());
		dest.writeString(getOrganizationName());
		dest.writeString(getOffer());
		dest.writeString(getOfferDetails());
		dest.writeString(getMessage());
		dest.writeString(getLogoUrl());
		dest.writeString(getBrandingUrl());
		dest.writeInt(getPunchesRequired());
		dest.writeInt(getPunches());
		dest.writeInt(getPunchesAdded());
		dest.writeInt(getPendingPunches());
		dest.writeByte((byte) (hasUsedFirstTimeCode() ? 1 : 0));
		dest.writeString(getRedemptionExpiration());
		dest.writeString(getRedemptionExpirationDate());

		RedemptionLocation[] redemptionLocations = getRedemptionLocations();

		// A null array is written as count 0, with no array after it.
		int count = redemptionLocations != null ? redemptionLocations.length : 0;

		dest.writeInt(count);

		if (count > 0) {

			Parcelable[] parcelables = new Parcelable[count];

			for (int index=0; index < count; index ++) {

				RedemptionLocation redemptionLocation = redemptionLocations[index];

				// Any element that is not already Parcelable must be a
				// PunchcardRedemptionLocation, because it is cast to that type before being
				// wrapped in a CBPunchcardRedemptionLocation.
				if (redemptionLocation instanceof Parcelable) {

					parcelables[index] = (Parcelable) redemptionLocation;

				} else {

					parcelables[index] = new CBPunchcardRedemptionLocation((PunchcardRedemptionLocation) redemptionLocation);

				}

			}

			dest.writeParcelableArray(parcelables, flags);

		}

	}

	@Override
	public JSONObject toJSONObject() {

		// Starts from the parent's JSON and adds only the pending count.
		JSONObject result = super.toJSONObject();

		try {

			result.put(JSON_KEY_PENDING_PUNCHES, mPendingPunches);

		} catch (JSONException exception) {

			// If the put fails, the error is logged and the object is returned without the pending
			// count.
			Log.e(CBApplication.LOG_TAG, exception.getMessage(), exception);

		}

		return result;

	}

	@Override
	public final boolean equals(Object o) {

		// Two punchcards are equal when compareTo finds their ids equal, whatever their other
		// fields hold.
		return o != null && o instanceof Punchcard && compareTo((Punchcard) o) == 0;

	}

	@Override
	public final int compareTo(Punchcard another) {

		// A null argument sorts before this punchcard.
		if (another == null) {

			return 1;

		}

		// Ordering rests only on the id strings, compared through SafeComparator.STRING.
		String lhsId = getId();
		String rhsId = another.getId();

		if (SafeComparator.STRING.compare(lhsId, rhsId) == 0) {

			return 0;

		}

		return SafeComparator.STRING.compare(lhsId, rhsId);

	}

	@Override
	public final int hashCode() {

		// Equal ids give equal hashes, which keeps hashCode consistent with equals. A null id
		// hashes to 0.
		String id = getId();

		return id != null ? id.hashCode() : 0;

	}

}
