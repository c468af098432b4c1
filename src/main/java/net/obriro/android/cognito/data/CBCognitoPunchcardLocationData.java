/*
 * Parses a Cognito record that ties one location to a punchcard, together with its coordinates,
 * from JSON, and passes it through Android parcels. Missing ids become null and missing
 * coordinates become NaN. Parceling writes the superclass state, then the two ids, then the two
 * doubles, and the private parcel constructor reads them back in that same order.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.json.JSONException;
import org.json.JSONObject;

public class CBCognitoPunchcardLocationData extends CBCognitoData implements Parcelable {
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LOCATION_ID = "location_id";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_PUNCHCARD_ID = "punchcard_id";
    /**
     * Unparceling goes through this creator, which calls the private Parcel constructor.
     */
    public static final Parcelable.Creator<CBCognitoPunchcardLocationData> CREATOR = new Parcelable.Creator<CBCognitoPunchcardLocationData>() {
        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcardLocationData createFromParcel(Parcel in) {
            return new CBCognitoPunchcardLocationData(in);
        }

        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcardLocationData[] newArray(int size) {
            return new CBCognitoPunchcardLocationData[size];
        }
    };
    private double mLatitude;
    private String mLocationId;
    private double mLongitude;
    private String mPunchcardId;

    public CBCognitoPunchcardLocationData(Dataset dataset, Record record) throws JSONException {
        super(dataset, record);
        String jsonString = record.getValue();
        JSONObject jsonObject = new JSONObject(jsonString);
        this.mLocationId = jsonObject.optString("location_id", null);
        this.mPunchcardId = jsonObject.optString("punchcard_id", null);
        // NaN rather than 0.0 marks an absent coordinate, because 0.0 is a real latitude or
        // longitude. Test for it with Double.isNaN, since NaN never equals itself.
        this.mLatitude = jsonObject.optDouble(JSON_KEY_LATITUDE, Double.NaN);
        this.mLongitude = jsonObject.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
    }

    public final String getLocationId() {
        return this.mLocationId;
    }

    public final void setLocationId(String locationId) {
        this.mLocationId = locationId;
    }

    public final String getPunchcardId() {
        return this.mPunchcardId;
    }

    public final void setPunchcardId(String punchcardId) {
        this.mPunchcardId = punchcardId;
    }

    public final double getLatitude() {
        return this.mLatitude;
    }

    public final void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public final double getLongitude() {
        return this.mLongitude;
    }

    public final void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor: superclass data, location id,
        // punchcard id, latitude, then longitude.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mLocationId);
        dest.writeString(this.mPunchcardId);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
    }

    /**
     * This constructor is reachable only through CREATOR. super(in) must run first so that the
     * parcel is positioned at this class's fields.
     */
    private CBCognitoPunchcardLocationData(Parcel in) {
        super(in);
        this.mLocationId = in.readString();
        this.mPunchcardId = in.readString();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
    }
}
