/*
 * Parcels a static-content request, whose only field is a ContentType. The type travels as its
 * string value and is mapped back to a ContentType when the object is rebuilt from the parcel.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetStaticContentParams;

public final class CBGetStaticContentParams extends GetStaticContentParams implements Parcelable {

    public static final Parcelable.Creator<CBGetStaticContentParams> CREATOR = new Parcelable.Creator<CBGetStaticContentParams>() {
        public CBGetStaticContentParams createFromParcel(Parcel in) {
            return new CBGetStaticContentParams(in);
        }

        public CBGetStaticContentParams[] newArray(int size) {
            return new CBGetStaticContentParams[size];
        }
    };

    public CBGetStaticContentParams() {
        super();
    }

    public CBGetStaticContentParams(Parcel in) {
        super();
        // findByValue turns the string that writeToParcel took from .value back into a
        // ContentType.
        setType(GetStaticContentParams.ContentType.findByValue(in.readString()));
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // An unset type is written as a null string and is not dereferenced, so writing an object
        // with no type does not throw.
        dest.writeString((getType() != null) ? getType().value : null);
    }
}
