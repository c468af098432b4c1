/*
 * Makes the SDK dashboard cell option Parcelable. writeToParcel sends the id, name, type, layout
 * and then the parameters JSONObject flattened to a string. The private Parcel constructor,
 * reached through CREATOR, reads the same sequence and parses the string back into a JSONObject.
 * Null parameters are written as a null string and come back as null rather than an empty object.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.DashboardCellOption;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBDashboardCellOption
        extends DashboardCellOption
        implements Parcelable {

    //
    // constructors
    //

    public CBDashboardCellOption() {
        super();
    }

    public CBDashboardCellOption(DashboardCellOption option) {
        super(option);
    }

    public CBDashboardCellOption(JSONObject jsonObject) {
        super(jsonObject);
    }

    private CBDashboardCellOption(Parcel in) {
        super();

        setId(in.readInt());
        setName(in.readString());
        setType((DashboardCellOption.Type) in.readSerializable());
        setLayout((DashboardCellOption.Layout) in.readSerializable());

        // Parameters travel as JSON text; a null string restores null parameters, and text that
        // fails to parse raises an unchecked RuntimeException that wraps the JSONException, which
        // aborts the unparcel.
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
        dest.writeInt(getId());
        dest.writeString(getName());
        dest.writeSerializable(getType());
        dest.writeSerializable(getLayout());

        JSONObject json = getParameters();
        // Writing null keeps the slot in the sequence, so the reader still finds exactly one
        // string here.
        dest.writeString(json != null ? json.toString() : null);
    }

        public static final Parcelable.Creator<CBDashboardCellOption> CREATOR
            =new Parcelable.Creator<CBDashboardCellOption>() {
        @Override
        public CBDashboardCellOption createFromParcel(Parcel source) {
            return new CBDashboardCellOption(source);
        }

        @Override
        public CBDashboardCellOption[] newArray(int size) {
            return new CBDashboardCellOption[size];
        }
    };
}
