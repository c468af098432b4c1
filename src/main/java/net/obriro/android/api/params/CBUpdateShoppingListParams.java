/*
 * Makes the SDK's shopping-list update parameters Parcelable: location id, coupon id and the
 * add-to-list flag are written in that order and read back the same way.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateShoppingListParams;

public final class CBUpdateShoppingListParams extends UpdateShoppingListParams implements Parcelable {

	public static final Parcelable.Creator<CBUpdateShoppingListParams> CREATOR = new Parcelable.Creator<CBUpdateShoppingListParams>() {

		@Override
		public CBUpdateShoppingListParams createFromParcel(Parcel parcel) {
			return new CBUpdateShoppingListParams(parcel);
		}

		@Override
		public CBUpdateShoppingListParams[] newArray(int n) {
			return new CBUpdateShoppingListParams[n];
		}
	};

	public CBUpdateShoppingListParams() {
		super();
	}
	
	public CBUpdateShoppingListParams(Parcel parcel) {
		super();
		setLocationId(parcel.readString());
		setCouponId(parcel.readString());
		// Only byte 1 reads as true; writeToParcel writes just 1 or 0, so the flag round-trips
		// exactly.
		setAddToList(parcel.readByte() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getLocationId());
		out.writeString(getCouponId());
		// true becomes 1 and false becomes 0, the only two values the reader expects.
		out.writeByte((byte) (isAddToList() ? 1 : 0));
	}
}
