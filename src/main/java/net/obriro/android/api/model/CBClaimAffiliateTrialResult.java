/*
 * Makes the SDK result of claiming an affiliate trial parcelable. The state is an optional
 * celebration followed by a redirect deep link. On write, a celebration that is not already a
 * CBCelebration is converted through CBCelebration.ParcelableBuilder. On read, the nested
 * Parcelable is cast back to Celebration.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.ClaimAffiliateTrialResult;

import org.json.JSONObject;

public final class CBClaimAffiliateTrialResult extends ClaimAffiliateTrialResult implements Parcelable {
    public static final Creator<CBClaimAffiliateTrialResult> CREATOR = new Creator<CBClaimAffiliateTrialResult>() {
        @Override
        public CBClaimAffiliateTrialResult createFromParcel(Parcel parcel) {
            return new CBClaimAffiliateTrialResult(parcel);
        }

        @Override
        public CBClaimAffiliateTrialResult[] newArray(int i) {
            return new CBClaimAffiliateTrialResult[i];
        }
    };

    public CBClaimAffiliateTrialResult() {
        super();
    }

    public CBClaimAffiliateTrialResult(ClaimAffiliateTrialResult other) {
        super(other);
    }

    public CBClaimAffiliateTrialResult(JSONObject json) throws ReflectiveOperationException {
        super(json);
    }

    private CBClaimAffiliateTrialResult(Parcel parcel) {
        // The CBCelebration class loader lets readParcelable rebuild whatever concrete celebration
        // was written. A null written below reads back as null.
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
            // Conversion returns null for celebration types other than coupon unlock, so such a
            // celebration is written as null and does not survive the round trip.
            parcel.writeParcelable(celebration instanceof CBCelebration ? (CBCelebration) celebration : CBCelebration.ParcelableBuilder.build(celebration), flags);
        }
        else {
            // A null entry keeps the deep link in the second slot.
            parcel.writeParcelable(null, flags);
        }

        parcel.writeString(getRedirectDeepLink());
    }
}
