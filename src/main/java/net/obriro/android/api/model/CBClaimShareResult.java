/*
 * Makes the SDK claim share result parcelable. The state is a celebration and a redirect deep
 * link, always written in that order. A celebration that is not parcelable is converted through
 * CBCelebration.ParcelableBuilder before it is written. The Parcel constructor casts the nested
 * value back to Celebration.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.ClaimShareResult;

import org.json.JSONObject;

public class CBClaimShareResult extends ClaimShareResult implements Parcelable {
    public static final Parcelable.Creator<CBClaimShareResult> CREATOR = new Creator<CBClaimShareResult>() {
        @Override
        public CBClaimShareResult createFromParcel(Parcel source) {
            return new CBClaimShareResult(source);
        }

        @Override
        public CBClaimShareResult[] newArray(int size) {
            return new CBClaimShareResult[size];
        }
    };

    public CBClaimShareResult() {
        super();
    }

    public CBClaimShareResult(ClaimShareResult other) {
        super(other);
    }

    public CBClaimShareResult(JSONObject json) throws ReflectiveOperationException {
        super(json);
    }

    private CBClaimShareResult(Parcel parcel) {
        // The nested celebration must be read before the deep link string. This mirrors the write
        // order.
        setCelebration((Celebration) parcel.readParcelable(CBCelebration.class.getClassLoader()));
        setRedirectDeepLink(parcel.readString());
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Celebration celebration = getCelebration();
        if (celebration != null) {
            // A non-parcelable celebration is converted first. A type the builder cannot handle
            // becomes null in the Parcel.
            parcel.writeParcelable(celebration instanceof CBCelebration ? (CBCelebration) celebration : CBCelebration.ParcelableBuilder.build(celebration), flags);
        }
        else {
            // Writing null explicitly keeps a slot for readParcelable to consume, so the deep link
            // read still lines up.
            parcel.writeParcelable(null, flags);
        }

        parcel.writeString(getRedirectDeepLink());
    }
}
