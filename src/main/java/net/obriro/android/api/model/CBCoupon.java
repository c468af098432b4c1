/*
 * Wraps the SDK coupon so it can travel in an Android Parcel, and keeps the copy and JSON
 * constructors of the base class. CREATOR rebuilds an instance through the Parcel constructor,
 * which reads the values that writeToParcel wrote, in the same order. Most fields are strings, the
 * flags are single bytes and the redemption type is an int. The redemption locations go last as a
 * count followed by an optional parcelable array. Any location that is not already Parcelable is
 * converted to a parcelable subtype before it is written, so the whole array can be written with
 * writeParcelableArray.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CouponRedemptionLocation;
import net.obriro.sdk.model.DynamicCouponRedemptionLocation;
import net.obriro.sdk.model.RedemptionLocation;

import org.json.JSONObject;

/**
 * The coupon object.
 */
public class CBCoupon extends Coupon implements CBRedeemable {

    //
    //  Public static data
    //

    public static final Creator<CBCoupon> CREATOR = new Creator<CBCoupon>() {
        // Hands the parcel to the Parcel constructor, so what can be read back depends entirely on
        // the field order set by writeToParcel.
        public CBCoupon createFromParcel(Parcel in) {
            return new CBCoupon(in);
        }

        public CBCoupon[] newArray(int size) {
            return new CBCoupon[size];
        }
    };


    //
    //  Constructors
    //

    public CBCoupon() {
    }

    /**
     * Copies an SDK coupon into this parcelable subtype by way of the base copy constructor.
     */
    public CBCoupon(Coupon coupon) {
        super(coupon);
    }

    public CBCoupon(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later read onto the wrong bytes. Each
     * boolean comes back from a single byte, and any non-zero value counts as true.
     */
    public CBCoupon(Parcel in) {
        setId(in.readString());
        setOrganizationName(in.readString());
        setLogoUrl(in.readString());
        setBrandingUrl(in.readString());
        setOffer(in.readString());
        setOfferDetails(in.readString());
        setDiscount(in.readString());
        setStartDate(in.readString());
        setEndDate(in.readString());
        setExpiration(in.readString());
        setType((Coupon.Type) in.readSerializable());
        setLastRedeemed(in.readString());
        setIsRedeemed(in.readByte() != 0);
        setIsRedeemable(in.readByte() != 0);
        setIsManufacturer(in.readByte() != 0);
        setIsPopular(in.readByte() != 0);
        setIsNew(in.readByte() != 0);
        setIsExpiring(in.readByte() != 0);
        setIsOnline(in.readByte() != 0);
        setHasRetail(in.readByte() != 0);
        setRedemptionType(in.readInt());
        setListId(in.readString());
        setOnlineRedemptionCode(in.readString());
        setOnlineRedemptionUrl(in.readString());
        setOnlineRedemptionInstructions(in.readString());
        // The count comes first. When it is zero, writeToParcel wrote no array at all, so nothing
        // more is read and the locations are set to null. An empty location array therefore comes
        // back as null.
        int redemptionLocationCount = in.readInt();
        if (redemptionLocationCount > 0) {
            RedemptionLocation[] redemptionLocations = new RedemptionLocation[redemptionLocationCount];
            // This class's loader resolves the parcelable location classes. Only the first count
            // entries are copied into the RedemptionLocation array.
            Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
            for (int ii = 0; ii < redemptionLocationCount; ++ii) {
                redemptionLocations[ii] = (RedemptionLocation) parcelables[ii];
            }
            setRedemptionLocations(redemptionLocations);
        } else {
            setRedemptionLocations(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getOrganizationName());
        dest.writeString(getLogoUrl());
        dest.writeString(getBrandingUrl());
        dest.writeString(getOffer());
        dest.writeString(getOfferDetails());
        dest.writeString(getDiscount());
        dest.writeString(getStartDate());
        dest.writeString(getEndDate());
        dest.writeString(getExpiration());
        dest.writeSerializable(getType());
        dest.writeString(getLastRedeemed());
        // Each flag is stored as one byte, 1 or 0, matching the readByte() != 0 test in the Parcel
        // constructor.
        dest.writeByte((byte) (isRedeemed() ? 1 : 0));
        dest.writeByte((byte) (isRedeemable() ?  1 : 0));
        dest.writeByte((byte) (isManufacturer() ? 1 : 0));
        dest.writeByte((byte) (isPopular() ? 1 : 0));
        dest.writeByte((byte) (isNew() ? 1 : 0));
        dest.writeByte((byte) (isExpiring() ? 1 : 0));
        dest.writeByte((byte) (isOnline() ? 1 : 0));
        dest.writeByte((byte) (hasRetail() ? 1 : 0));
        dest.writeInt(getRedemptionType());
        dest.writeString(getListId());
        dest.writeString(getOnlineRedemptionCode());
        dest.writeString(getOnlineRedemptionUrl());
        dest.writeString(getOnlineRedemptionInstructions());
        RedemptionLocation[] redemptionLocations = getRedemptionLocations();
        // A null location array is written as count 0, the same as an empty one, and is followed
        // by no array.
        int redemptionLocationCount = redemptionLocations != null ? redemptionLocations.length : 0;
        dest.writeInt(redemptionLocationCount);
        if (redemptionLocationCount > 0) {
            Parcelable[] parcelables = new Parcelable[redemptionLocationCount];
            for (int ii = 0; ii < redemptionLocationCount; ++ii) {
                RedemptionLocation redemptionLocation = redemptionLocations[ii];
                // Locations are converted as follows: a Parcelable location is used as it is; a
                // DynamicCouponRedemptionLocation is wrapped in CBDynamicCouponRedemptionLocation;
                // anything else is cast to CouponRedemptionLocation and wrapped in
                // CBCouponRedemptionLocation.
                parcelables[ii] = redemptionLocation instanceof Parcelable ? (Parcelable) redemptionLocation :
                        redemptionLocation instanceof DynamicCouponRedemptionLocation ? new CBDynamicCouponRedemptionLocation((DynamicCouponRedemptionLocation) redemptionLocation) :
                        new CBCouponRedemptionLocation((CouponRedemptionLocation) redemptionLocation);
            }
            dest.writeParcelableArray(parcelables, flags);
        }
    }
}
