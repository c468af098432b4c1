/*
 * Makes the SDK's user-collection update parameters Parcelable by turning the whole object into
 * one JSON string. writeToParcel writes toJSONObject() as text, and the private constructor parses
 * it back and passes the JSONObject to the superclass, so no individual fields are handled here.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateUserCollectionParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBUpdateUserCollectionParams extends UpdateUserCollectionParams implements Parcelable {

	public static final Parcelable.Creator<CBUpdateUserCollectionParams> CREATOR = new Parcelable.Creator<CBUpdateUserCollectionParams>() {

		@Override
		public CBUpdateUserCollectionParams createFromParcel(Parcel parcel) {
			try {
				return new CBUpdateUserCollectionParams(parcel);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public CBUpdateUserCollectionParams[] newArray(int n) {
			return new CBUpdateUserCollectionParams[n];
		}
	};

	public CBUpdateUserCollectionParams() {
		super();
	}
	
	private CBUpdateUserCollectionParams(Parcel parcel) throws JSONException {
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
