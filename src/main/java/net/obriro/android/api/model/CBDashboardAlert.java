/*
 * Makes the SDK dashboard alert Parcelable by writing its fields in a fixed order and reading them
 * back through a public Parcel constructor in that same order. The alert type goes through Java
 * serialization and the close-on-tap flag as a single byte, since Parcel has no boolean write
 * here. The class is not final and keeps a public constructor taking JSONObject, which lets
 * CBHomeScreenData rebuild it by reflection from a recorded class name.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.DashboardAlert;

import org.json.JSONObject;

public class CBDashboardAlert extends DashboardAlert
        implements Parcelable {

    //
    // constructors
    //

    public CBDashboardAlert() {
        super();
    }

    public CBDashboardAlert(DashboardAlert alert) {
        super(alert);
    }

    public CBDashboardAlert(JSONObject jsonObject) {
        super(jsonObject);
    }


    public CBDashboardAlert(Parcel in) {
        setId(in.readString());
        // The type is stored with writeSerializable, so the cast only holds when the writer sent
        // the same enum type at this position.
        setType((DashboardAlert.Type) in.readSerializable());
        setMessage(in.readString());
        setButtonText(in.readString());
        setIconUrl(in.readString());
        setTextColor(in.readString());
        setBackgroundColor(in.readString());
        setTarget(in.readString());
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        setCloseOnTap(in.readByte() != 0);
        setRotateSeconds(in.readInt());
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
        dest.writeString(getId());
        dest.writeSerializable(getType());
        dest.writeString(getMessage());
        dest.writeString(getButtonText());
        dest.writeString(getIconUrl());
        dest.writeString(getTextColor());
        dest.writeString(getBackgroundColor());
        dest.writeString(getTarget());
        // Encoded as 1 for true and 0 for false to match the byte read in the Parcel constructor.
        dest.writeByte((byte) (isCloseOnTap() ? 1 : 0));
        dest.writeInt(getRotateSeconds());
    }

    public static final Parcelable.Creator<CBDashboardAlert> CREATOR
            = new Parcelable.Creator<CBDashboardAlert>() {
        @Override
        public CBDashboardAlert createFromParcel(Parcel source) {
            return new CBDashboardAlert(source);
        }

        @Override
        public CBDashboardAlert[] newArray(int size) {
            return new CBDashboardAlert[size];
        }
    };
}
