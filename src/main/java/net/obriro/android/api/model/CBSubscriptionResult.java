/*
 * Makes the SDK subscription result parcelable. It writes the celebration as a nested parcelable,
 * or null, followed by the redirect deep link. The private Parcel constructor reads the two back
 * in that order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.SubscriptionResult;

import org.json.JSONObject;

public final class CBSubscriptionResult extends SubscriptionResult implements Parcelable {
    public CBSubscriptionResult() {
        super();
    }

    public CBSubscriptionResult(SubscriptionResult result) {
        super(result);
    }
    
    /**
     * Passes on the ReflectiveOperationException that the superclass JSON constructor declares.
     */
    public CBSubscriptionResult(JSONObject jo) throws ReflectiveOperationException {
        super(jo);
    }

    private CBSubscriptionResult(Parcel source) {
        super();

        // A null written for the celebration reads back as null. Otherwise a CBCelebration is
        // rebuilt with its own class loader.
        setCelebration((Celebration)source.readParcelable(CBCelebration.class.getClassLoader()));
        setRedirectDeepLink(source.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Celebration celebration = getCelebration();
        // A celebration that is not already a CBCelebration is converted through
        // CBCelebration.ParcelableBuilder before writing. A null one is written as null, so the
        // reader still finds a slot to read.
        if (celebration != null)
            dest.writeParcelable(celebration instanceof CBCelebration
                    ? (CBCelebration)celebration
                    : CBCelebration.ParcelableBuilder.build(celebration), flags);
        else
            dest.writeParcelable(null, flags);
        dest.writeString(getRedirectDeepLink());
    }

    public static final Creator<CBSubscriptionResult> CREATOR = new Creator<CBSubscriptionResult>() {
        public CBSubscriptionResult createFromParcel(Parcel source) {
            return new CBSubscriptionResult(source);
        }
        public CBSubscriptionResult[] newArray(int size) {
            return new CBSubscriptionResult[size];
        }
    };
}
