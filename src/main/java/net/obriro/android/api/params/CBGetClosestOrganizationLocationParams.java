/*
 * Parcelable wrapper around the SDK's closest-organization-location parameters: coordinates, an
 * organization id and a punchcard id. An instance can start empty, copy plain SDK params or be
 * read back from a parcel. The protected Parcel constructor reads two doubles and then two
 * strings, in the order writeToParcel writes them, so the two must change together.
 */
package net.obriro.android.api.params;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.requests.params.GetClosestOrganizationLocationParams;

public final class CBGetClosestOrganizationLocationParams extends GetClosestOrganizationLocationParams implements Parcelable {

    public CBGetClosestOrganizationLocationParams() {
        super();
    }

    /**
     * Copies plain SDK params so they can be parcelled; which fields are taken over is decided by
     * the superclass copy constructor.
     */
    public CBGetClosestOrganizationLocationParams(GetClosestOrganizationLocationParams params) {
        super( params );
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    protected CBGetClosestOrganizationLocationParams(Parcel parcel) {
        // same order as writeToParcel(...)
        setLatitude( parcel.readDouble() );
        setLongitude( parcel.readDouble() );
        // The strings come after the two doubles; either may be null and reads back as null.
        setOrganizationId( parcel.readString() );
        setPunchcardId( parcel.readString() );
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor: latitude, longitude, organization
        // id, punchcard id.
        dest.writeDouble( getLatitude() );
        dest.writeDouble( getLongitude() );
        dest.writeString( getOrganizationId() );
        dest.writeString( getPunchcardId() );
    }

    public static final Parcelable.Creator<CBGetClosestOrganizationLocationParams> CREATOR
            = new Parcelable.Creator<CBGetClosestOrganizationLocationParams>() {

        public CBGetClosestOrganizationLocationParams createFromParcel(Parcel in) {
            return new CBGetClosestOrganizationLocationParams( in );
        }

        public CBGetClosestOrganizationLocationParams[] newArray(int size) {
            return new CBGetClosestOrganizationLocationParams[ size ];
        }
    };

}
