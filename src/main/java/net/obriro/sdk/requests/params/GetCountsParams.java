/*
 * Describes a counts request: which count types to fetch, where, within what radius, and with
 * which access filters. The TYPE_ strings are the type values, and TYPES_DISCOVER bundles seven of
 * the nine so it can be passed straight to setTypes. Each access filter is a nullable Boolean that
 * can be read as stored or collapsed to a plain boolean.
 */
package net.obriro.sdk.requests.params;

public class GetCountsParams {

    public static final String TYPE_NEW = "new";

    public static final String TYPE_POPULAR = "popular";

    public static final String TYPE_NEARBY = "nearby";

    public static final String TYPE_ONLINE = "online";

    public static final String TYPE_EXPIRING = "expiring";

    public static final String TYPE_GROCER = "grocer";

    public static final String TYPE_COLLECTIONS = "collections";

    public static final String TYPE_PUNCHCARDS = "punchcards";

    public static final String TYPE_ALL = "all";

    /**
     * Omits TYPE_GROCER and TYPE_COLLECTIONS from the nine TYPE_ values.
     */
    public static final String[] TYPES_DISCOVER = new String[]{
            TYPE_ALL,
            TYPE_POPULAR,
            TYPE_NEARBY,
            TYPE_ONLINE,
            TYPE_NEW,
            TYPE_EXPIRING,
            TYPE_PUNCHCARDS
    };

    private String[] mTypes = null;

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    /**
     * Starts as Float.NaN, like the double coordinates; test it with Float.isNaN.
     */
    private float mRadius = Float.NaN;

    private Boolean mFreeAccessFilter = null;

    private Boolean mFullAccessFilter = null;

    public final String[] getTypes() {
        return mTypes;
    }

    public final GetCountsParams setTypes(String[] types) {
        mTypes = types;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetCountsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetCountsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetCountsParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }

    /**
     * Collapses the three-state filter to a boolean: null and false both give false, so only an
     * explicit true returns true. Use getFreeAccessFilter to tell unset from false.
     */
    public final boolean isFreeAccessFilter() {
        return mFreeAccessFilter != null && mFreeAccessFilter;
    }

    public final Boolean getFreeAccessFilter() {
        return mFreeAccessFilter;
    }

    public final GetCountsParams setFreeAccessFilter(Boolean freeAccessFilter) {
        mFreeAccessFilter = freeAccessFilter;
        return this;
    }

    /**
     * Applies the same null-as-false rule as isFreeAccessFilter, to the full-access filter.
     */
    public final boolean isFullAccessFilter() {
        return mFullAccessFilter != null && mFullAccessFilter;
    }

    public final Boolean getFullAccessFilter() {
        return mFullAccessFilter;
    }

    public final GetCountsParams setFullAccessFilter(Boolean fullAccessFilter) {
        mFullAccessFilter = fullAccessFilter;
        return this;
    }
}
