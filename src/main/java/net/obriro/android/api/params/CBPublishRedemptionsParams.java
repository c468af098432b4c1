/*
 * Parcels a request that publishes an array of redemptions, using a count followed by an optional
 * Parcelable array. Any redemption that is not already Parcelable is wrapped in CBRedemption
 * before writing, and the public Parcel constructor casts each element back to Redemption.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.model.CBRedemption;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;

public final class CBPublishRedemptionsParams extends PublishRedemptionsParams implements Parcelable {

    public static final Parcelable.Creator<CBPublishRedemptionsParams> CREATOR = new Parcelable.Creator<CBPublishRedemptionsParams>() {
        public CBPublishRedemptionsParams createFromParcel(Parcel in) {
            return new CBPublishRedemptionsParams(in);
        }

        public CBPublishRedemptionsParams[] newArray(int size) {
            return new CBPublishRedemptionsParams[size];
        }
    };

    public CBPublishRedemptionsParams() {
        super();
    }

    public CBPublishRedemptionsParams(Parcel in) {
        super();
        // Stays null unless a positive count is read, so an empty array written on the other side
        // comes back as null.
        Redemption[] redemptions = null;
        int length = in.readInt();
        if (length > 0) {
            redemptions = new Redemption[length];
            // The class loader of this params class resolves the element types found in the
            // parcel.
            Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
            for (int i = 0; i < length; i++) {
                // Each element must be a Redemption; any other parcelled type would make this cast
                // throw.
                redemptions[i] = (Redemption) parcelables[i];
            }
        }
        setRedemptions(redemptions);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Redemption[] redemptions = getRedemptions();
        // A null array is written as the count 0 with no array after it; two redemptions write 2
        // and then a two-element array.
        int length = (redemptions != null) ? redemptions.length : 0;
        dest.writeInt(length);
        if (length > 0) {
            Parcelable[] parcelables = new Parcelable[length];
            for (int i = 0; i < length; i++) {
                // A Redemption that is not Parcelable is wrapped in CBRedemption so that it can be
                // written into the Parcelable array.
                parcelables[i] = (redemptions[i] instanceof Parcelable) ? (Parcelable) redemptions[i] : new CBRedemption(redemptions[i]);
            }
            dest.writeParcelableArray(parcelables, 0);
        }
    }
}
