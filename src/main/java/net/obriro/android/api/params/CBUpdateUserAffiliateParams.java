/*
 * Makes the SDK's user-affiliate update parameters Parcelable by writing the affiliate code and
 * then the promoter code as strings, read back in that order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.UpdateUserAffiliateParams;

public final class CBUpdateUserAffiliateParams extends UpdateUserAffiliateParams implements Parcelable {

	public static final Parcelable.Creator<CBUpdateUserAffiliateParams> CREATOR = new Parcelable.Creator<CBUpdateUserAffiliateParams>() {

        @Override
        public CBUpdateUserAffiliateParams createFromParcel(Parcel in) {
            return new CBUpdateUserAffiliateParams(in);
        }

        @Override
        public CBUpdateUserAffiliateParams[] newArray(int size) {
            return new CBUpdateUserAffiliateParams[size];
        }
    };

	public CBUpdateUserAffiliateParams() {
		super();
	}

	/**
	 * Reads in the same order as writeToParcel; both values are strings, so swapping one side
	 * would silently exchange the two codes rather than fail.
	 */
	private CBUpdateUserAffiliateParams(Parcel in) {
    	setAffiliateCode(in.readString());
    	setPromoterCode(in.readString());
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getAffiliateCode());
		out.writeString(getPromoterCode());
	}
}
