/*
 * Makes the enabled organization list parameters Parcelable. They can be built empty, copied from
 * a plain SDK params object, or rebuilt from a Parcel through CREATOR. writeToParcel and the
 * protected Parcel constructor share this layout: latitude and longitude doubles, radius float,
 * then page index and page size ints.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetListEnabledOrganizationsParams;

/**
 * Parcelable for CBGetListEnabledOrganizationsParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetListEnabledOrganizationsParams
  extends GetListEnabledOrganizationsParams implements Parcelable {

    public static final Creator<CBGetListEnabledOrganizationsParams> CREATOR =
            new Creator<CBGetListEnabledOrganizationsParams>() {

        public CBGetListEnabledOrganizationsParams createFromParcel(Parcel in) {
            return new CBGetListEnabledOrganizationsParams(in);
        }

        @Override
   public CBGetListEnabledOrganizationsParams[] newArray(int size) {
            return new CBGetListEnabledOrganizationsParams[size];
        }
    };

    public CBGetListEnabledOrganizationsParams() {}

    /**
     * Wraps an existing SDK params object so it can go into a Bundle; the superclass constructor
     * copies the values.
     */
    public CBGetListEnabledOrganizationsParams(
            GetListEnabledOrganizationsParams cloneFrom) {
        super(cloneFrom);
    }

    protected CBGetListEnabledOrganizationsParams(Parcel in) {
    	super();
        // These reads must mirror writeToParcel's order and types, since the Parcel stores only
        // raw values with no field names.
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRadius(in.readFloat());
        // Page index comes before page size in both methods; both are ints, so swapping them would
        // go unnoticed.
        setPageIndex(in.readInt());
        setPageSize(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(getLatitude());
        parcel.writeDouble(getLongitude());
        parcel.writeFloat(getRadius());
        parcel.writeInt(getPageIndex());
        parcel.writeInt(getPageSize());
    }
}
