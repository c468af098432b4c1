package net.obriro.android.cognito.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.cognito.CBCognitoResourcesManager;
import net.obriro.android.cognito.data.CBCognitoPunchcardData;
import net.obriro.android.offline.model.CBOfflinePunchcard;

public class CBCognitoPunchcard extends CBOfflinePunchcard {
    public static final Parcelable.Creator<CBCognitoPunchcard> CREATOR = new Parcelable.Creator<CBCognitoPunchcard>() {
        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcard createFromParcel(Parcel in) {
            return new CBCognitoPunchcard(in);
        }

        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcard[] newArray(int size) {
            return new CBCognitoPunchcard[size];
        }
    };

    public CBCognitoPunchcard(CBCognitoPunchcardData data) {
        setPunchcardId(data.getPunchcardId());
        setUserPunchcardId(data.getUserPunchcardId());
        setOrganizationId(data.getOrganizationId());
        setOrganizationName(data.getOrganizationName());
        setOffer(data.getOffer());
        setOfferDetails(data.getOfferDetails());
        setMessage(data.getMessage());
        String logoUrl = data.getLogo();
        setLogoUrl(logoUrl == null ? null : String.format("file://%1$s", CBCognitoResourcesManager.getCognitoResourceFile(logoUrl).getAbsolutePath()));
        String brandingUrl = data.getBrandingUrl();
        setBrandingUrl(brandingUrl != null ? String.format("file://%1$s", CBCognitoResourcesManager.getCognitoResourceFile(brandingUrl).getAbsolutePath()) : null);
        // The counts are copied as parsed, so a record lacking them gives 0 required punches and 0
        // punches.
        setPunchesRequired(data.getPunchesRequired());
        setPunches(data.getPunches());
        setUsedFirstTimeCode(data.isUsedFirstTimeCode());
        setRedemptionExpiration(data.getRedemptionExpiration());
        setRedemptionExpirationDate(data.getRedemptionExpirationDate());
    }

    private CBCognitoPunchcard(Parcel in) {
        super(in);
    }
}
