/*
 * Parcels a request that publishes an array of punch-card scans. writeToParcel writes a count and
 * then, if the count is above zero, an array of Parcelables, wrapping any plain SDK scan in
 * CBPunchcardScan. The private constructor, called through CREATOR, reads the count, reads the
 * array only when the count is positive, and casts each element back to PunchcardScan.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.model.CBPunchcardScan;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;

public final class CBPublishPunchcardScansParams extends PublishPunchcardScansParams implements Parcelable {

    public static final Parcelable.Creator<CBPublishPunchcardScansParams> CREATOR = new Parcelable.Creator<CBPublishPunchcardScansParams>() {
        public CBPublishPunchcardScansParams createFromParcel(Parcel in) {
            return new CBPublishPunchcardScansParams(in);
        }

        public CBPublishPunchcardScansParams[] newArray(int size) {
            return new CBPublishPunchcardScansParams[size];
        }
    };

    public CBPublishPunchcardScansParams() {
        super();
    }

    private CBPublishPunchcardScansParams(Parcel in) {
        super();
        // A null array and an empty array both come back as null, because a count of 0 skips the
        // array read.
        PunchcardScan[] scans = null;
        int length = in.readInt();
        if (length > 0) {
            scans = new PunchcardScan[length];
            // This class's loader is used to resolve the classes of the parcelled elements, such
            // as CBPunchcardScan.
            Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
            for (int i = 0; i < length; i++) {
                // The cast requires each parcelled element to be a PunchcardScan; any other type
                // would throw ClassCastException here.
                scans[i] = (PunchcardScan) parcelables[i];
            }
        }
        setPunchcardScans(scans);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        PunchcardScan[] scans = getPunchcardScans();
        // A null array counts as 0. For example, null writes only the int 0, while three scans
        // write 3 followed by a three-element array.
        int length = (scans != null) ? scans.length : 0;
        dest.writeInt(length);
        if (length > 0) {
            Parcelable[] parcelables = new Parcelable[length];
            for (int i = 0; i < length; i++) {
                // Elements that are already Parcelable are written as they are; others are wrapped
                // in CBPunchcardScan so that writeParcelableArray can handle them.
                parcelables[i] = (scans[i] instanceof Parcelable) ? (Parcelable) scans[i] : new CBPunchcardScan(scans[i]);
            }
            dest.writeParcelableArray(parcelables, 0);
        }
    }
}
