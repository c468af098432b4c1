/*
 * Makes the dashboard cell value parameters Parcelable. writeToParcel writes position, latitude,
 * longitude and radius, and the private Parcel constructor, reachable only through CREATOR, reads
 * them back in that order. The types must match pairwise: int, double, double, float.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetDashboardCellValueParams;

/**
 * Parcelable for CBGetDashboardCellValueParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetDashboardCellValueParams extends GetDashboardCellValueParams implements Parcelable {

    public CBGetDashboardCellValueParams() {}

    public static final Creator<CBGetDashboardCellValueParams> CREATOR = new Creator<CBGetDashboardCellValueParams>() {

        public CBGetDashboardCellValueParams createFromParcel(Parcel in) {

            return new CBGetDashboardCellValueParams(in);
        }

        public CBGetDashboardCellValueParams[] newArray(int size) {

            return new CBGetDashboardCellValueParams[size];
        }
    };

    /**
     * Private, so unparcelling goes only through CREATOR; the read order must mirror
     * writeToParcel, or for example the position int would be read from the first half of the
     * latitude double.
     */
    private CBGetDashboardCellValueParams(Parcel in) {
    	super();
        setPosition(in.readInt());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRadius(in.readFloat());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // Position comes first because the constructor reads it first; any new field must be added
        // at the same place in both methods.
        parcel.writeInt(getPosition());
        parcel.writeDouble(getLatitude());
        parcel.writeDouble(getLongitude());
        parcel.writeFloat(getRadius());
    }
}
