/*
 * Holds a coordinate pair plus an organization id and a punchcard id. The coordinate setters
 * return this for chaining, while the two id setters return void. A chain can therefore set the
 * coordinates, but the ids must be set in separate statements.
 */
package net.obriro.sdk.requests.params;

public class GetClosestOrganizationLocationParams {

    /**
     * Stays NaN until set; check it with Double.isNaN.
     */
    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private String mOrganizationId = null;

    private String mPunchcardId = null;

    public GetClosestOrganizationLocationParams() {
    }

    /**
     * Copies all four fields into a fresh instance; a null source throws NullPointerException.
     */
    public GetClosestOrganizationLocationParams(GetClosestOrganizationLocationParams source) {
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
        mOrganizationId = source.mOrganizationId;
        mPunchcardId = source.mPunchcardId;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetClosestOrganizationLocationParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetClosestOrganizationLocationParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final String getOrganizationId() {
        return mOrganizationId;
    }

    public final void setOrganizationId(String organizationId) {
        mOrganizationId = organizationId;
    }

    public final String getPunchcardId() {
        return mPunchcardId;
    }

    public final void setPunchcardId(String punchcardId) {
        mPunchcardId = punchcardId;
    }
}
