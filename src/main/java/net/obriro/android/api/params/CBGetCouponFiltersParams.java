/*
 * Parcelable wrapper around the SDK's coupon-filter request parameters: coordinates, a radius and
 * an optional TargetScreen. writeToParcel writes two doubles and a float, then encodes the enum as
 * its ordinal, using Integer.MIN_VALUE for null. The public Parcel constructor reverses this in
 * the same order.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetCouponFiltersParams;

public final class CBGetCouponFiltersParams extends GetCouponFiltersParams implements Parcelable {

    public CBGetCouponFiltersParams() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    public CBGetCouponFiltersParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
        setRadius( parcel.readFloat() );

        // Integer.MIN_VALUE marks a null target screen, and any other value is an ordinal; for
        // example, 2 reads back as TargetScreen.values()[2].
        final int index = parcel.readInt();
        setTargetScreen( index != Integer.MIN_VALUE
                ? TargetScreen.values()[ index ] : null );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
        dest.writeFloat( getRadius() );

        final TargetScreen targetScreen = getTargetScreen();
        // Storing the ordinal ties the parcel to the enum's constant order, so writer and reader
        // need the same TargetScreen declaration.
        dest.writeInt( targetScreen != null ? targetScreen.ordinal() : Integer.MIN_VALUE );
    }

    public static final Parcelable.Creator<CBGetCouponFiltersParams> CREATOR
            = new Parcelable.Creator<CBGetCouponFiltersParams>() {
        
        public CBGetCouponFiltersParams createFromParcel(Parcel in) {
            return new CBGetCouponFiltersParams( in );
        }

        public CBGetCouponFiltersParams[] newArray(int size) {
            return new CBGetCouponFiltersParams[ size ];
        }
    };

}
