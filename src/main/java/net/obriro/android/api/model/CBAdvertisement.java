/*
 * Lets the SDK advertisement model travel through an Android Parcel without adding state of its
 * own. The plain, copy and JSON constructors defer to the superclass. The Parcel constructor and
 * writeToParcel must handle the same five values in the same order: run id, headline, asset URL,
 * target type value and target.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Advertisement;

import org.json.JSONObject;

public final class CBAdvertisement extends Advertisement implements Parcelable {
    public static final Creator<CBAdvertisement> CREATOR = new Creator<CBAdvertisement>() {
        @Override
        public CBAdvertisement createFromParcel(Parcel parcel) {
            return new CBAdvertisement(parcel);
        }

        @Override
        public CBAdvertisement[] newArray(int i) {
            return new CBAdvertisement[i];
        }
    };

    public CBAdvertisement() {
        super();
    }

    public CBAdvertisement(Advertisement advertisement) {
        super(advertisement);
    }

    public CBAdvertisement(JSONObject json) {
        super(json);
    }

    public CBAdvertisement(Parcel parcel) {
        setRunId(parcel.readInt());
        setHeadline(parcel.readString());
        setAssetUrl(parcel.readString());

        // The target type travels as its string value and is mapped back through
        // TargetType.findByValue, pairing with the value field written below.
        setTargetType(TargetType.findByValue(parcel.readString()));

        setTarget(parcel.readString());
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(getRunId());

        parcel.writeString(getHeadline());
        parcel.writeString(getAssetUrl());

        TargetType targetType = getTargetType();
        // A missing target type is still written, as a null string, so the fields that follow keep
        // their positions.
        parcel.writeString(targetType != null ? targetType.value : null);

        parcel.writeString(getTarget());
    }
}
