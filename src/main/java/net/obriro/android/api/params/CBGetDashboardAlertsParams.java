/*
 * Makes the dashboard alert parameters Parcelable by writing latitude, longitude and radius in
 * writeToParcel and reading them back in the Parcel constructor that CREATOR calls. The two
 * methods must use the same order and types: double, double, float.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetDashboardAlertsParams;

/**
 * Parcelable for CBGetDashboardAlertsParams; This type doesn't add any fields,
 * but allows for Parcelable Bundle parcelling to work
 *
 */
public final class CBGetDashboardAlertsParams extends GetDashboardAlertsParams implements Parcelable {

    public static final Creator<CBGetDashboardAlertsParams> CREATOR = new Creator<CBGetDashboardAlertsParams>() {

        public CBGetDashboardAlertsParams createFromParcel(Parcel in) {

            return new CBGetDashboardAlertsParams(in);
        }

        public CBGetDashboardAlertsParams[] newArray(int size) {

            return new CBGetDashboardAlertsParams[size];
        }
    };

    public CBGetDashboardAlertsParams() {}

    public CBGetDashboardAlertsParams(Parcel in) {
    	super();
        // A Parcel holds no field names, so these reads only work because they follow
        // writeToParcel's order exactly; swapping two reads would put values into the wrong fields
        // without any error.
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setRadius(in.readFloat());
    }

    @Override
    public int describeContents() {

        // 0 tells Android that the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(getLatitude());
        parcel.writeDouble(getLongitude());
        parcel.writeFloat(getRadius());
    }
}
