/*
 * Makes the SDK's curated-collection update parameters Parcelable by flattening the whole object
 * into one JSON string. writeToParcel writes toJSONObject() as text, and the private constructor
 * parses that text and hands it to the superclass's JSON constructor, so every field the
 * superclass serializes survives the trip without being listed here.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateCuratedCollectionParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBUpdateCuratedCollectionParams extends UpdateCuratedCollectionParams implements Parcelable {

	public static final Parcelable.Creator<CBUpdateCuratedCollectionParams> CREATOR = new Parcelable.Creator<CBUpdateCuratedCollectionParams>() {

		@Override
		public CBUpdateCuratedCollectionParams createFromParcel(Parcel parcel) {
			try {
				return new CBUpdateCuratedCollectionParams(parcel);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public CBUpdateCuratedCollectionParams[] newArray(int n) {
			return new CBUpdateCuratedCollectionParams[n];
		}
	};

	public CBUpdateCuratedCollectionParams() {
		super();
	}
	
	private CBUpdateCuratedCollectionParams(Parcel parcel) throws JSONException {
		super(new JSONObject(parcel.readString()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(toJSONObject().toString());
	}
}
