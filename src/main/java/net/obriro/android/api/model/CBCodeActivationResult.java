/*
 * Makes the SDK code activation result parcelable. Like the other claim results, it writes an
 * optional celebration and then a redirect deep link, and reads them back in that order.
 * Celebrations are stored as CBCelebration, converted by CBCelebration.ParcelableBuilder when
 * needed.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.CodeActivationResult;

import org.json.JSONObject;

public final class CBCodeActivationResult extends CodeActivationResult implements Parcelable {
    public static final Creator<CBCodeActivationResult> CREATOR = new Creator<CBCodeActivationResult>() {
        @Override
        public CBCodeActivationResult createFromParcel(Parcel parcel) {
            return new CBCodeActivationResult(parcel);
        }

        @Override
        public CBCodeActivationResult[] newArray(int i) {
            return new CBCodeActivationResult[i];
        }
    };

    public CBCodeActivationResult() {
        super();
    }

    public CBCodeActivationResult(CodeActivationResult other) {
        super(other);
    }

    public CBCodeActivationResult(JSONObject json) throws ReflectiveOperationException {
        super(json);
    }

    private CBCodeActivationResult(Parcel parcel) {
        // Reading with the CBCelebration class loader rebuilds the concrete celebration written by
        // writeToParcel. If null was written, the celebration is set to null.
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
            // Existing CBCelebration instances are written directly. Others go through the
            // builder, which yields null for anything other than a coupon unlock celebration.
            parcel.writeParcelable(celebration instanceof CBCelebration ? (CBCelebration) celebration : CBCelebration.ParcelableBuilder.build(celebration), flags);
        }
        else {
            // Null is still written so the parcel layout does not depend on whether a celebration
            // exists.
            parcel.writeParcelable(null, flags);
        }

        parcel.writeString(getRedirectDeepLink());
    }
}
