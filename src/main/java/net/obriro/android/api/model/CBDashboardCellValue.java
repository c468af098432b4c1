/*
 * Makes the SDK dashboard cell value Parcelable. Type and layout reuse the cell option enums and
 * are sent by Java serialization, followed by seven display strings and the parameters JSONObject
 * as text. The private Parcel constructor, used through CREATOR, reads the fields in the same
 * order as writeToParcel. Unlike the cell option, no id is written, so the sequence starts
 * directly with the type.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.DashboardCellOption;
import net.obriro.sdk.model.DashboardCellValue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBDashboardCellValue
    extends DashboardCellValue
    implements Parcelable {

    //
    // constructors
    //

    public CBDashboardCellValue() {
        super();
    }

    public CBDashboardCellValue(DashboardCellValue value) {
        super(value);
    }

    public CBDashboardCellValue(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Read order must match writeToParcel exactly: type, layout, label, message, value, icon URL,
     * logo URL, badge, target, then the parameters text.
     */
    private CBDashboardCellValue(Parcel in) {
        super();
        setType((DashboardCellOption.Type) in.readSerializable());
        setLayout((DashboardCellOption.Layout) in.readSerializable());
        setLabel(in.readString());
        setMessage(in.readString());
        setValue(in.readString());
        setIconUrl(in.readString());
        setLogoUrl(in.readString());
        setBadge(in.readString());
        setTarget(in.readString());
        // The parameters are parsed from their JSON text; null text gives null parameters, and
        // text that does not parse becomes an unchecked RuntimeException.
        try {
            String jsonString = in.readString();
            JSONObject json = jsonString != null ? new JSONObject(jsonString) : null;
            setParameters(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //
    // implements Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(getType());
        dest.writeSerializable(getLayout());
        dest.writeString(getLabel());
        dest.writeString(getMessage());
        dest.writeString(getValue());
        dest.writeString(getIconUrl());
        dest.writeString(getLogoUrl());
        dest.writeString(getBadge());
        dest.writeString(getTarget());
        JSONObject json = getParameters();
        // A null JSONObject is sent as a null string so the constructor's matching read still
        // lines up and restores null.
        dest.writeString(json != null ? json.toString() : null);
    }

    public static final Parcelable.Creator<CBDashboardCellValue> CREATOR
            = new Parcelable.Creator<CBDashboardCellValue>() {
        public CBDashboardCellValue createFromParcel(Parcel in) {
            return new CBDashboardCellValue(in);
        }

        public CBDashboardCellValue[] newArray(int size) {
            return new CBDashboardCellValue[size];
        }
    };
}
