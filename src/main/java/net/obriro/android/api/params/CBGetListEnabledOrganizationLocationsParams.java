/*
 * Makes the enabled organization location list parameters Parcelable. They can be built empty,
 * copied from a plain SDK params object, or rebuilt from a Parcel through CREATOR. writeToParcel
 * and the protected Parcel constructor share a fixed layout: organization id string, latitude and
 * longitude doubles, radius float, then page index and page size ints.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetListEnabledOrganizationLocationsParams;

/**
 * Parcelable for CBGetListEnabledOrganizationLocationsParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetListEnabledOrganizationLocationsParams
  extends GetListEnabledOrganizationLocationsParams implements Parcelable {

    public static final Creator<CBGetListEnabledOrganizationLocationsParams> CREATOR =
            new Creator<CBGetListEnabledOrganizationLocationsParams>() {

        public CBGetListEnabledOrganizationLocationsParams createFromParcel(Parcel in) {
            return new CBGetListEnabledOrganizationLocationsParams(in);
        }

        @Override
   public CBGetListEnabledOrganizationLocationsParams[] newArray(int size) {
            return new CBGetListEnabledOrganizationLocationsParams[size];
        }
    };

    public CBGetListEnabledOrganizationLocationsParams() {}

    /**
     * Lets a caller turn an existing non-Parcelable params object into this type; the field
     * copying is done by the superclass constructor.
     */
    public CBGetListEnabledOrganizationLocationsParams(
            GetListEnabledOrganizationLocationsParams cloneFrom) {
        super(cloneFrom);
    }

    protected CBGetListEnabledOrganizationLocationsParams(Parcel in) {
    	super();
        // Reads follow writeToParcel's order exactly; for example, reading radius before longitude
        // would take four bytes of the longitude double as a float.
        setOrganizationId(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRadius(in.readFloat());
        // The two paging ints come last in both methods, so page index and page size must not be
        // swapped.
        setPageIndex(in.readInt());
        setPageSize(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getOrganizationId());
        parcel.writeDouble(getLatitude());
        parcel.writeDouble(getLongitude());
        parcel.writeFloat(getRadius());
        parcel.writeInt(getPageIndex());
        parcel.writeInt(getPageSize());
    }
}
