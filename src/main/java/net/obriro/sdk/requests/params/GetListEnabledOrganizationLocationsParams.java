/*
 * Combines an organization id, a coordinate pair and a radius with the paging values inherited
 * from PageParams. Its own setters return this for chaining. The copy constructor lets a caller
 * clone a request, for instance to change only the page, without altering the original.
 */
package net.obriro.sdk.requests.params;

public class GetListEnabledOrganizationLocationsParams extends PageParams {

    private String mOrganizationId = null;

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private float mRadius = Float.NaN;

    public GetListEnabledOrganizationLocationsParams() {
    }

    /**
     * Copies the four local fields directly, and the page index and size through the inherited
     * accessors, because those values live in PageParams. Without those two calls the copy would
     * keep whatever page values PageParams starts with. A null source throws NullPointerException.
     */
    public GetListEnabledOrganizationLocationsParams(GetListEnabledOrganizationLocationsParams source) {
        mOrganizationId = source.mOrganizationId;
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
        mRadius = source.mRadius;
        setPageIndex(source.getPageIndex());
        setPageSize(source.getPageSize());
    }

    public final String getOrganizationId() {
        return mOrganizationId;
    }

    public final GetListEnabledOrganizationLocationsParams setOrganizationId(String organizationId) {
        mOrganizationId = organizationId;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetListEnabledOrganizationLocationsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetListEnabledOrganizationLocationsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetListEnabledOrganizationLocationsParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }
}
