/*
 * Makes the SDK's user-details update parameters Parcelable through JSON. writeToParcel stores
 * toJSONObject() as one string, and the creator parses it and passes it to the public JSON
 * constructor. Further constructors build this form from an existing UpdateUserDetailsParams or
 * from a JSONObject.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateUserDetailsParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBUpdateUserDetailsParams extends UpdateUserDetailsParams implements Parcelable {
	
	public static final Parcelable.Creator<CBUpdateUserDetailsParams> CREATOR = new Parcelable.Creator<CBUpdateUserDetailsParams>() {
		
		@Override
		public CBUpdateUserDetailsParams createFromParcel(Parcel parcel) {
			try {
				// Parsing happens in the creator rather than in a Parcel constructor, so the
				// JSONException is caught here and rethrown unchecked because createFromParcel
				// cannot declare it.
				return new CBUpdateUserDetailsParams(new JSONObject(parcel.readString()));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public CBUpdateUserDetailsParams[] newArray(int size) {
			return new CBUpdateUserDetailsParams[size];
		}
	};

	public CBUpdateUserDetailsParams() {
		super();
	}
	
	public CBUpdateUserDetailsParams(UpdateUserDetailsParams o) {
		super(o);
	}

	public CBUpdateUserDetailsParams(JSONObject json) {
		super(json);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(toJSONObject().toString());
	}
}
