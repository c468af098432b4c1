/*
 * Makes the SDK advertisement article parcelable. The Parcel constructor reads the id, name and
 * content strings in exactly the order writeToParcel writes them. The remaining constructors
 * simply delegate to the superclass.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.AdvertisementArticle;

import org.json.JSONObject;

public final class CBAdvertisementArticle extends AdvertisementArticle implements Parcelable {
    public static final Creator<CBAdvertisementArticle> CREATOR = new Creator<CBAdvertisementArticle>() {
        @Override
        public CBAdvertisementArticle createFromParcel(Parcel parcel) {
            return new CBAdvertisementArticle(parcel);
        }

        @Override
        public CBAdvertisementArticle[] newArray(int i) {
            return new CBAdvertisementArticle[i];
        }
    };

    public CBAdvertisementArticle() {
        super();
    }

    public CBAdvertisementArticle(AdvertisementArticle advertisementArticle) {
        super(advertisementArticle);
    }

    public CBAdvertisementArticle(JSONObject json) {
        super(json);
    }

    /**
     * Read order must mirror writeToParcel. Adding a field to one side only would shift every
     * later read and corrupt the article.
     */
    public CBAdvertisementArticle(Parcel parcel) {
        setId(parcel.readString());
        setName(parcel.readString());
        setContent(parcel.readString());
    }

    // Parcelable interface

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Id, name and content are written as three strings. No field is optional here, because
        // each string slot may hold null.
        parcel.writeString(getId());
        parcel.writeString(getName());
        parcel.writeString(getContent());
    }
}
