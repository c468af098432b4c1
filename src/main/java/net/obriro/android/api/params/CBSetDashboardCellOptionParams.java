/*
 * Makes the SDK's dashboard-cell-option request parameters Parcelable so they can travel between
 * Android components. writeToParcel writes position, latitude, longitude, radius and then the cell
 * option. The private Parcel constructor reads them back in that same order through the inherited
 * setters, so the two must always change together. A cell option that is not itself Parcelable is
 * wrapped in a CBDashboardCellOption before it is written.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.model.CBDashboardCellOption;
import net.obriro.sdk.model.DashboardCellOption;
import net.obriro.sdk.requests.params.SetDashboardCellOptionParams;

public final class CBSetDashboardCellOptionParams extends SetDashboardCellOptionParams implements Parcelable {
	
	public static final Parcelable.Creator<CBSetDashboardCellOptionParams> CREATOR = new Parcelable.Creator<CBSetDashboardCellOptionParams>() {
       
		@Override
        public CBSetDashboardCellOptionParams createFromParcel(Parcel parcel) {
            return new CBSetDashboardCellOptionParams(parcel);
        }

		@Override
        public CBSetDashboardCellOptionParams[] newArray(int size) {
            return new CBSetDashboardCellOptionParams[size];
        }
    };

	public CBSetDashboardCellOptionParams() {
		super();
	}
	
	private CBSetDashboardCellOptionParams(Parcel parcel) {
		super();
		setPosition(parcel.readInt());
		setLatitude(parcel.readDouble());
		setLongitude(parcel.readDouble());
		setRadius(parcel.readFloat());
		// The class loader of DashboardCellOption is used to find the concrete Parcelable class
		// recorded in the parcel; a null written by writeToParcel comes back as null here.
		DashboardCellOption cellOption = parcel.readParcelable(DashboardCellOption.class.getClassLoader());
		setCellOption(cellOption != null ? cellOption : null);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getPosition());
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeFloat(getRadius());
		DashboardCellOption cellOption = getCellOption();
		if (cellOption != null) {
			// Only options that are not already Parcelable get wrapped, so a CBDashboardCellOption
			// or other Parcelable subtype is written as is and keeps its own class when read back.
			if (cellOption instanceof Parcelable) {
				dest.writeParcelable((Parcelable) cellOption, flags);
			} else {
				dest.writeParcelable(new CBDashboardCellOption(cellOption), flags);
			}
		} else {
			// A null is still written so the reader consumes the same slot and setCellOption
			// receives null.
			dest.writeParcelable((CBDashboardCellOption) null, flags);
		}
	}
}
