/*
 * Holds a coordinate pair and a radius plus the paging values inherited from PageParams; setters
 * return this for chaining, and the copy constructor clones a request.
 */
package net.obriro.sdk.requests.params;

public class GetListEnabledOrganizationsParams extends PageParams {

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private float mRadius = Float.NaN;

    public GetListEnabledOrganizationsParams() {
    }

    /**
     * Copies the coordinates and radius directly, and the page index and size through the
     * inherited getters and setters, so the clone matches the source's page. A null source throws
     * NullPointerException.
     */
    public GetListEnabledOrganizationsParams(GetListEnabledOrganizationsParams source) {
        mLatitude = source.mLatitude;
        mLongitude = source.mLongitude;
        mRadius = source.mRadius;
        setPageIndex(source.getPageIndex());
        setPageSize(source.getPageSize());
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetListEnabledOrganizationsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetListEnabledOrganizationsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetListEnabledOrganizationsParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }
}
