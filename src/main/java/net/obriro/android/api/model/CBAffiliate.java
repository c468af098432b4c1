/*
 * Makes the SDK affiliate model parcelable. It writes the id, code, name, credit description,
 * credit amount, remove confirmation message and the request-email flag, then reads them back in
 * that same order. The non-parcel constructors delegate to the superclass.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.Affiliate;

import org.json.JSONObject;

public final class CBAffiliate extends Affiliate implements Parcelable {
    public static final Creator<CBAffiliate> CREATOR = new Creator<CBAffiliate>() {
        @Override
        public CBAffiliate createFromParcel(Parcel source) {
            return new CBAffiliate(source);
        }

        @Override
        public CBAffiliate[] newArray(int size) {
            return new CBAffiliate[size];
        }
    };

    public CBAffiliate() {
        super();
    }

    public CBAffiliate(Affiliate affiliate) {
        super(affiliate);
    }

    public CBAffiliate(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Private, so it is reached only through CREATOR. Reads must follow the write order in
     * writeToParcel, from the int id through to the trailing flag byte.
     */
    private CBAffiliate(Parcel parcel) {
        setId(parcel.readInt());

        setCode(parcel.readString());
        setName(parcel.readString());
        setCreditDescription(parcel.readString());
        setCreditAmount(parcel.readFloat());
        setRemoveConfirmationMessage(parcel.readString());
        // The boolean comes back from the single byte written below. Any non-zero value counts as
        // true.
        setRequestEmail(parcel.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());

        dest.writeString(getCode());
        dest.writeString(getName());
        dest.writeString(getCreditDescription());
        dest.writeFloat(getCreditAmount());
        dest.writeString(getRemoveConfirmationMessage());
        // The flag is stored as byte 1 or 0, because this code sends booleans as bytes.
        dest.writeByte((byte) (isRequestEmail() ? 1 : 0));
    }
}
