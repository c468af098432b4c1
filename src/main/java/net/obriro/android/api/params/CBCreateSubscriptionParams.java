/*
 * Parcelable form of the SDK's create-subscription parameters, which hold coordinates, a discount
 * code and a card token. Instances come from the no-arg constructor, a copy of plain SDK params,
 * or a parcel. The public Parcel constructor reads latitude, longitude, discount code and card
 * token in the exact order writeToParcel writes them.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.CreateSubscriptionParams;

public final class CBCreateSubscriptionParams extends CreateSubscriptionParams implements Parcelable {

    public CBCreateSubscriptionParams() {
    }

    public CBCreateSubscriptionParams(CreateSubscriptionParams createSubscriptionParams) {
        // Turns plain SDK params into a Parcelable instance.
        super( createSubscriptionParams );
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBCreateSubscriptionParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
        // The two strings follow the two doubles; either may be null and comes back as null.
        setDiscountCode( parcel.readString() );
        setCardToken( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: two doubles, then two strings.
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
        dest.writeString( getDiscountCode() );
        dest.writeString( getCardToken() );
    }

    public static final Parcelable.Creator<CBCreateSubscriptionParams> CREATOR
            = new Parcelable.Creator<CBCreateSubscriptionParams>() {

        public CBCreateSubscriptionParams createFromParcel(Parcel in) {
            return new CBCreateSubscriptionParams( in );
        }

        public CBCreateSubscriptionParams[] newArray(int size) {
            return new CBCreateSubscriptionParams[ size ];
        }
    };

}
