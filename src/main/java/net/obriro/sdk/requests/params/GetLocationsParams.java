/*
 * Holds the query parameters for a locations request as a mutable, chainable builder that adds to
 * PageParams' paging fields. Each setter stores its value unchecked and returns this, so setters
 * can be chained in any order, and nothing here validates or combines the values. Each type has
 * its own unset value: NaN for the coordinates and radii, and null for strings, arrays, the sort
 * option and the Boolean filters. The Boolean filters have three states and can be read two ways:
 * getX returns the raw value, where null means not set, and isX treats null as false. The copy
 * constructor copies this class's fields from another instance.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.SortOption;

/**
 * An object containing query parameters for a locations request.
 */
public class GetLocationsParams extends PageParams {

    private String mQuery;
    /**
     * mLatitude/mLongitude and the mSearch pair below are two independent coordinate pairs. All
     * four start as NaN, so test them with Double.isNaN rather than ==, because NaN == NaN is
     * false.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * The three radii are floats rather than doubles and also use NaN as the unset value. Nothing
     * here relates mMinRadius, mRadius and mSearchRadius, so a minimum larger than the radius is
     * stored as given.
     */
    private float mRadius;
    private float mMinRadius;
    private float mSearchRadius;
    private double mSearchLatitude;
    private double mSearchLongitude;
    /**
     * Null means no sort option has been chosen.
     */
    private SortOption mSortOption;

    /**
     * The ID filter arrays are stored by reference, not copied. Later changes to the caller's
     * array therefore show through this object and through any copy made from it.
     */
    private String[] mCommunityFilterIds;
    private String[] mCouponPackBrandingFilterIds;
    private String[] mCategoryFilterIds;
    /**
     * Boxed Boolean rather than boolean gives each filter three states: null for not set, TRUE and
     * FALSE. A primitive could not represent the not-set case.
     */
    private Boolean mFreeCouponsFilter;
    private Boolean mFullAccessCouponsFilter;
    private Boolean mNewCouponsFilter;
    private Boolean mExpiringCouponsFilter;
    private Boolean mPopularCouponsFilter;
    private Boolean mOnlineCouponsFilter;
    private Boolean mGroceryStoreFilter;
    private Boolean mListEnabledOnlyFilter;
    private Boolean mRetailOnlyFilter;

    /**
     * These are also three-state Booleans and stay null until a setter is called.
     */
    private Boolean mAll;
    private Boolean mLightMap;

    private Boolean mCommunitiesEnabled;
    /**
     * The tag and organization filters are single strings, unlike the array-valued ID filters
     * above, and null leaves them unset.
     */
    private String mTagFilter;
    private String mOrganizationIdFilter;

    /**
     * First runs PageParams' no-argument constructor for the paging defaults, then puts every
     * field of this class in its unset state. The null assignments repeat Java's field defaults.
     * The NaN assignments are needed because double and float fields would otherwise start at 0.0,
     * which is a real coordinate or radius.
     */
    public GetLocationsParams() {
        super();

        mQuery = null;
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
        mRadius = Float.NaN;
        mMinRadius = Float.NaN;
        mSearchRadius = Float.NaN;
        mSearchLatitude = Double.NaN;
        mSearchLongitude = Double.NaN;
        mSortOption = null;

        mCommunityFilterIds = null;
        mCouponPackBrandingFilterIds = null;
        mCategoryFilterIds = null;
        mFreeCouponsFilter = null;
        mFullAccessCouponsFilter = null;
        mNewCouponsFilter = null;
        mExpiringCouponsFilter = null;
        mPopularCouponsFilter = null;
        mOnlineCouponsFilter = null;
        mGroceryStoreFilter = null;
        mListEnabledOnlyFilter = null;
        mRetailOnlyFilter = null;

        mAll = null;
        mLightMap = null;

        mCommunitiesEnabled = null;
        mTagFilter = null;
        mOrganizationIdFilter = null;
    }

    /**
     * Copies every field of this class from params. params must not be null, or the first read
     * throws NullPointerException. The three ID arrays are shared with the source rather than
     * duplicated, so editing an element in one instance shows in the other.
     */
    public GetLocationsParams(GetLocationsParams params) {
        super();

        mQuery = params.mQuery;
        mLatitude = params.mLatitude;
        mLongitude = params.mLongitude;
        mRadius = params.mRadius;
        mMinRadius = params.mMinRadius;
        mSearchRadius = params.mSearchRadius;
        mSearchLatitude = params.mSearchLatitude;
        mSearchLongitude = params.mSearchLongitude;
        mSortOption = params.mSortOption;

        mCommunityFilterIds = params.mCommunityFilterIds;
        mCouponPackBrandingFilterIds = params.mCouponPackBrandingFilterIds;
        mCategoryFilterIds = params.mCategoryFilterIds;
        mFreeCouponsFilter = params.mFreeCouponsFilter;
        mFullAccessCouponsFilter = params.mFullAccessCouponsFilter;
        mNewCouponsFilter = params.mNewCouponsFilter;
        mExpiringCouponsFilter = params.mExpiringCouponsFilter;
        mPopularCouponsFilter = params.mPopularCouponsFilter;
        mOnlineCouponsFilter = params.mOnlineCouponsFilter;
        mGroceryStoreFilter = params.mGroceryStoreFilter;
        mListEnabledOnlyFilter = params.mListEnabledOnlyFilter;
        mRetailOnlyFilter = params.mRetailOnlyFilter;

        mAll = params.mAll;
        mLightMap = params.mLightMap;

        mCommunitiesEnabled = params.mCommunitiesEnabled;
        mTagFilter = params.mTagFilter;
        mOrganizationIdFilter = params.mOrganizationIdFilter;
    }

    public final String getQuery() {
        return mQuery;
    }

    /**
     * Stores the value and returns this, like every setter in this class, so a request can be
     * built in one expression, e.g. new
     * GetLocationsParams().setQuery(q).setLatitude(lat).setLongitude(lon).
     */
    public final GetLocationsParams setQuery(String query) {
        mQuery = query;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    /**
     * Passing Double.NaN returns the latitude to its unset state.
     */
    public final GetLocationsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetLocationsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    /**
     * There is no range check, so a zero or negative radius is stored as given.
     */
    public final GetLocationsParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }

    public final float getMinRadius() {
        return mMinRadius;
    }

    public final GetLocationsParams setMinRadius(float minRadius) {
        mMinRadius = minRadius;
        return this;
    }

    public final float getSearchRadius() {
        return mSearchRadius;
    }

    public final GetLocationsParams setSearchRadius(float searchRadius) {
        mSearchRadius = searchRadius;
        return this;
    }

    public final double getSearchLatitude() {
        return mSearchLatitude;
    }

    public final GetLocationsParams setSearchLatitude(double searchLatitude) {
        mSearchLatitude = searchLatitude;
        return this;
    }

    public final double getSearchLongitude() {
        return mSearchLongitude;
    }

    public final GetLocationsParams setSearchLongitude(double searchLongitude) {
        mSearchLongitude = searchLongitude;
        return this;
    }

    public final SortOption getSortOption() {
        return mSortOption;
    }

    public final GetLocationsParams setSortOption(SortOption sortOption) {
        mSortOption = sortOption;
        return this;
    }

    /**
     * Returns the stored array itself, so a caller that modifies its elements changes this
     * object's filter.
     */
    public final String[] getCommunityFilterIds() {
        return mCommunityFilterIds;
    }

    public final GetLocationsParams setCommunityFilterIds(String[] communityFilterIds) {
        mCommunityFilterIds = communityFilterIds;
        return this;
    }

    public final String[] getCouponPackBrandingFilterIds() {
        return mCouponPackBrandingFilterIds;
    }

    public final GetLocationsParams setCouponPackBrandingFilterIds(String[] filterIds) {
        mCouponPackBrandingFilterIds = filterIds;
        return this;
    }

    public final String[] getCategoryFilterIds() {
        return mCategoryFilterIds;
    }

    public final GetLocationsParams setCategoryFilterIds(String[] categoryFilterIds) {
        mCategoryFilterIds = categoryFilterIds;
        return this;
    }

    /**
     * Null-safe read that returns true only when the filter was explicitly set to TRUE. Both null
     * and FALSE give false, so use getFreeCouponsFilter to tell unset apart from false.
     */
    public final boolean isFreeCouponsFilter() {
        return mFreeCouponsFilter != null && mFreeCouponsFilter;
    }

    /**
     * Raw value with three states, null when the filter was never set or was cleared.
     */
    public final Boolean getFreeCouponsFilter() {
        return mFreeCouponsFilter;
    }

    /**
     * Passing null clears the filter back to unset.
     */
    public final GetLocationsParams setFreeCouponsFilter(Boolean freeCouponsFilter) {
        mFreeCouponsFilter = freeCouponsFilter;
        return this;
    }

    public final boolean isFullAccessCouponsFilter() {
        return mFullAccessCouponsFilter != null && mFullAccessCouponsFilter;
    }

    public final Boolean getFullAccessCouponsFilter() {
        return mFullAccessCouponsFilter;
    }

    public final GetLocationsParams setFullAccessCouponsFilter(
            Boolean fullAccessCouponsFilter) {
        mFullAccessCouponsFilter = fullAccessCouponsFilter;
        return this;
    }

    /**
     * Same folding as isFreeCouponsFilter: a null filter reads as false.
     */
    public final boolean isNewCouponsFilter() {
        return mNewCouponsFilter != null && mNewCouponsFilter;
    }

    public final Boolean getNewCouponsFilter() {
        return mNewCouponsFilter;
    }

    public final GetLocationsParams setNewCouponsFilter(Boolean newCouponsFilter) {
        mNewCouponsFilter = newCouponsFilter;
        return this;
    }

    public final boolean isExpiringCouponsFilter() {
        return mExpiringCouponsFilter != null && mExpiringCouponsFilter;
    }

    public final Boolean getExpiringCouponsFilter() {
        return mExpiringCouponsFilter;
    }

    public final GetLocationsParams setExpiringCouponsFilter(
            Boolean expiringCouponsFilter) {
        mExpiringCouponsFilter = expiringCouponsFilter;
        return this;
    }

    public final boolean isPopularCouponsFilter() {
        return mPopularCouponsFilter != null && mPopularCouponsFilter;
    }

    public final Boolean getPopularCouponsFilter() {
        return mPopularCouponsFilter;
    }

    public final GetLocationsParams setPopularCouponsFilter(
            Boolean popularCouponsFilter) {
        mPopularCouponsFilter = popularCouponsFilter;
        return this;
    }

    public final boolean isOnlineCouponsFilter() {
        return mOnlineCouponsFilter != null && mOnlineCouponsFilter;
    }

    public final Boolean getOnlineCouponsFilter() {
        return mOnlineCouponsFilter;
    }

    public final GetLocationsParams setOnlineCouponsFilter(
            Boolean onlineCouponsFilter) {
        mOnlineCouponsFilter = onlineCouponsFilter;
        return this;
    }

    /**
     * A cleared or never-set grocery filter gives false here but null from getGroceryStoreFilter.
     */
    public final boolean isGroceryStoreFilter() {
        return mGroceryStoreFilter != null && mGroceryStoreFilter;
    }

    public final Boolean getGroceryStoreFilter() {
        return mGroceryStoreFilter;
    }

    public final GetLocationsParams setGroceryStoreFilter(Boolean groceryStoreFilter) {
        mGroceryStoreFilter = groceryStoreFilter;
        return this;
    }

    public final boolean isListEnabledOnlyFilter() {
        return mListEnabledOnlyFilter != null && mListEnabledOnlyFilter;
    }

    public final Boolean getListEnabledOnlyFilter() {
        return mListEnabledOnlyFilter;
    }

    public final GetLocationsParams setListEnabledOnlyFilter(
            Boolean listEnabledOnlyFilter) {
        mListEnabledOnlyFilter = listEnabledOnlyFilter;
        return this;
    }

    public final boolean isRetailOnlyFilter() {
        return mRetailOnlyFilter != null && mRetailOnlyFilter;
    }

    public final Boolean getRetailOnlyFilter() {
        return mRetailOnlyFilter;
    }

    public final GetLocationsParams setRetailOnlyFilter(
            Boolean retailOnlyFilter) {
        mRetailOnlyFilter = retailOnlyFilter;
        return this;
    }

    /**
     * Unboxing happens only after the null check, so this never throws for an unset value.
     */
    public final boolean isAll() {
        return mAll != null && mAll;
    }

    public final Boolean getAll() {
        return mAll;
    }

    public final GetLocationsParams setAll(Boolean all) {
        mAll = all;
        return this;
    }

    /**
     * Returns true only when the value was set to TRUE.
     */
    public final boolean isLightMap() {
        return mLightMap != null && mLightMap;
    }

    public final Boolean getLightMap() {
        return mLightMap;
    }

    public final GetLocationsParams setLightMap(Boolean lightMap) {
        mLightMap = lightMap;
        return this;
    }

    /**
     * Returns false both when the value is unset and when it is FALSE.
     */
    public final boolean isCommunitiesEnabled() {
        return mCommunitiesEnabled != null && mCommunitiesEnabled;
    }

    public final Boolean getCommunitiesEnabled() {
        return mCommunitiesEnabled;
    }

    public final GetLocationsParams setCommunitiesEnabled(Boolean communitiesEnabled) {
        mCommunitiesEnabled = communitiesEnabled;
        return this;
    }

    public final String getTagFilter() {
        return mTagFilter;
    }

    public final GetLocationsParams setTagFilter(String tagFilter) {
        mTagFilter = tagFilter;
        return this;
    }

    public final String getOrganizationIdFilter() {
        return mOrganizationIdFilter;
    }

    /**
     * Stores the argument as the organization filter; null clears it.
     */
    public final GetLocationsParams setOrganizationIdFilter(String organizationId) {
        mOrganizationIdFilter = organizationId;
        return this;
    }
}
