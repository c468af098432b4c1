package net.obriro.android.cognito.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.cognito.CBCognitoResourcesManager;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.sdk.model.ImageUrls;

public final class CBCognitoLocation extends CBOfflineLocation {
    public static final Parcelable.Creator<CBCognitoLocation> CREATOR = new Parcelable.Creator<CBCognitoLocation>() {
        @Override // android.os.Parcelable.Creator
        public CBCognitoLocation createFromParcel(Parcel in) {
            return new CBCognitoLocation(in);
        }

        @Override // android.os.Parcelable.Creator
        public CBCognitoLocation[] newArray(int size) {
            return new CBCognitoLocation[size];
        }
    };
    private boolean mHasLocationReminder;

    public CBCognitoLocation(CBCognitoLocationData data) {
        setId(data.getId());
        setOrganizationId(data.getOrganizationId());
        setOrganizationName(data.getOrganizationName());
        // The organization logo is passed through unchanged, unlike the location logo below, which
        // becomes a local file URI.
        setOrganizationLogo(data.getOrganizationLogo());
        setName(data.getName());
        setStreet(data.getStreet());
        setCity(data.getCity());
        setState(data.getState());
        setZip(data.getZipCode());
        setPhoneNumber(data.getPhoneNumber());
        setLatitude(data.getLatitude());
        setLongitude(data.getLongitude());
        String logoUrl = data.getLogoUrl();
        setLogo(logoUrl == null ? null : "file://" + CBCognitoResourcesManager.getCognitoResourceFile(logoUrl).getAbsolutePath());
        setWebsiteUrl(data.getWebsiteUrl());
        setWhyWeHeartThem(data.getWhyWeHeartThem());
        setCriteria(data.getCriteria());
        setRetail(data.isRetail());
        setTags(data.getTags());
        setPrimaryTag(data.getPrimaryTag());
        // The photo is set only when a cropped image name exists. Otherwise no ImageUrls object is
        // created and the photo URL keeps whatever the superclass holds.
        String croppedImageUrl = data.getCroppedImageUrl();
        String photoUrl = croppedImageUrl == null ? null : "file://" + CBCognitoResourcesManager.getCognitoResourceFile(croppedImageUrl).getAbsolutePath();
        if (photoUrl != null && photoUrl.length() > 0) {
            ImageUrls imageUrls = new ImageUrls();
            imageUrls.setCroppedImage(photoUrl);
            setPhotoUrl(imageUrls);
        }
        setStaticMapUrlFormat(getStaticMapUrlFormat());
        String staticMapUrl = data.getStaticMapUrl();
        setStaticMapUrl(staticMapUrl != null ? "file://" + CBCognitoResourcesManager.getCognitoResourceFile(staticMapUrl).getAbsolutePath() : null);
        this.mHasLocationReminder = data.hasLocationReminder();
    }

    private CBCognitoLocation(Parcel in) {
        super(in);
        // The flag is read after super(in) because writeToParcel appends it after the superclass
        // fields.
        this.mHasLocationReminder = in.readByte() != 0;
    }

    /**
     * The superclass copy constructor copies the shared fields, and then the flag is copied
     * directly.
     */
    private CBCognitoLocation(CBCognitoLocation location) {
        super(location);
        this.mHasLocationReminder = location.mHasLocationReminder;
    }

    public boolean hasLocationReminder() {
        return this.mHasLocationReminder;
    }

    public void setHasLocationReminder(boolean hasLocationReminder) {
        this.mHasLocationReminder = hasLocationReminder;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, as one byte (1 or 0), to match the read order in the parcel constructor.
        dest.writeByte((byte) (this.mHasLocationReminder ? 1 : 0));
    }

    @Override
    public CBCognitoLocation clone() {
        return new CBCognitoLocation(this);
    }
}
