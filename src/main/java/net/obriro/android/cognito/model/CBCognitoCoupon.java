package net.obriro.android.cognito.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.cognito.CBCognitoResourcesManager;
import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.sdk.model.Coupon;

public class CBCognitoCoupon extends CBOfflineCoupon {
    public static final Parcelable.Creator<CBCognitoCoupon> CREATOR = new Parcelable.Creator<CBCognitoCoupon>() {
        @Override // android.os.Parcelable.Creator
        public CBCognitoCoupon createFromParcel(Parcel in) {
            return new CBCognitoCoupon(in);
        }

        @Override // android.os.Parcelable.Creator
        public CBCognitoCoupon[] newArray(int size) {
            return new CBCognitoCoupon[size];
        }
    };

    public CBCognitoCoupon(CBCognitoCouponData data) {
        setId(data.getId());
        setOrganizationName(data.getOrganizationName());
        String logoUrl = data.getLogoUrl();
        setLogoUrl(logoUrl == null ? null : "file://" + CBCognitoResourcesManager.getCognitoResourceFile(logoUrl).getAbsolutePath());
        String brandingUrl = data.getBrandingUrl();
        setBrandingUrl(brandingUrl != null ? "file://" + CBCognitoResourcesManager.getCognitoResourceFile(brandingUrl).getAbsolutePath() : null);
        setOffer(data.getOffer());
        setOfferDetails(data.getOfferDetails());
        setDiscount(data.getDiscount());
        setStartDate(data.getStartDate());
        setEndDate(data.getEndDate());
        // The type value stored in the data is mapped to the enum through Coupon.Type.findByValue.
        setType(Coupon.Type.findByValue(data.getType()));
        setIsManufacturer(data.isManufacturer());
    }

    private CBCognitoCoupon(Parcel in) {
        super(in);
    }
}
