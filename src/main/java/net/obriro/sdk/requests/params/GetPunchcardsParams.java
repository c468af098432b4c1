/*
 * Adds a coordinate pair and a status filter to PageParams' paging fields for a punchcards
 * request. The setters chain by returning this. The nested Filter enum maps each status to the
 * string it carries and maps such a string back to its constant.
 */
package net.obriro.sdk.requests.params;

/**
 * Container class representing the optional fields for a punchcards request.
 */
public class GetPunchcardsParams extends PageParams {

    private double mLatitude;
    private double mLongitude;
    private Filter mFilter;

    public GetPunchcardsParams() {
        super();

        // NaN marks an unset coordinate, and a null filter means none is selected.
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
        mFilter = null;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetPunchcardsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetPunchcardsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final Filter getFilter() {
        return mFilter;
    }

    public final GetPunchcardsParams setFilter(Filter filter) {
        mFilter = filter;
        return this;
    }

    public enum Filter {
        ACTIVE("active"),
        FILLED("filled"),
        ALL("all");

        /**
         * String form of each constant; for example, ACTIVE carries "active".
         */
        public final String value;

        private Filter(String value) {
            this.value = value;
        }

        /**
         * Scans the three constants with a case-sensitive match. "filled" gives FILLED, while
         * "Filled", an unknown string or null gives null. A null argument does not throw, because
         * value.equals(null) returns false.
         */
        public static final Filter findByValue(String value) {
            for (Filter filter : values()) {
                if (filter.value.equals(value)) {
                    return filter;
                }
            }
            return null;
        }
    }
}
