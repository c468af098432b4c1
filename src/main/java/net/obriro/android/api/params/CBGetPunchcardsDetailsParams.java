/*
 * Makes the SDK punchcards-details request params Parcelable. The punchcard id array is written as
 * a count followed by the strings, and rebuilt from that count when read.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;

public final class CBGetPunchcardsDetailsParams extends GetPunchcardsDetailsParams implements Parcelable {

    public CBGetPunchcardsDetailsParams() {
    }

    public CBGetPunchcardsDetailsParams(Parcel src) {
        String[] punchcardsIds = null;
        // A count of zero means no array follows, and the ids are set to null. So both a null and
        // an empty id array come back as null.
        int punchcardsIdsCount = src.readInt();
        if (punchcardsIdsCount > 0) {
            punchcardsIds = new String[punchcardsIdsCount];
            src.readStringArray(punchcardsIds);
        }
        setPunchcardsIds(punchcardsIds);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        String[] punchcardsIds = getPunchcardsIds();
        // A null array is written as count 0 with nothing after it, the same encoding as an empty
        // array.
        int punchcardsIdsCount = punchcardsIds != null ? punchcardsIds.length : 0;
        dest.writeInt(punchcardsIdsCount);
        if (punchcardsIdsCount > 0) {
            dest.writeStringArray(punchcardsIds);
        }
    }

    public static final Creator<CBGetPunchcardsDetailsParams> CREATOR
            = new Creator<CBGetPunchcardsDetailsParams>() {
                public final CBGetPunchcardsDetailsParams createFromParcel(Parcel in) {
                    return new CBGetPunchcardsDetailsParams(in);
                }

                public final CBGetPunchcardsDetailsParams[] newArray(int size) {
                    return new CBGetPunchcardsDetailsParams[size];
                }
            };
}
