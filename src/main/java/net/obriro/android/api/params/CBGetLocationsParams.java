/*
 * Carries the settings of a location search through three routes: read from a link Uri's query
 * parameters, written to and restored from a Parcel, and built from or saved to stored
 * preferences. On top of the inherited search fields, it keeps a label, a named search-near point
 * and a search-enabled flag. A NaN coordinate marks the search-near point as unset. writeToParcel
 * and the private Parcel constructor must keep the same field order, because Parcel values are
 * read back by position.
 */
package net.obriro.android.api.params;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBShowCouponsFilter;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.GetLocationsParams;

public final class CBGetLocationsParams extends GetLocationsParams implements Parcelable {

    /**
     * A label carried along with the params. Copies and parcels keep it, but the Uri constructor
     * never sets it.
     */
    private String mLabel;
    /**
     * Name and coordinates of the point to search near. Double.NaN in either coordinate means
     * there is no point, which is what hasSearchNearCoordinates tests.
     */
    private String mSearchNearName;
    private double mSearchNearLatitude;
    private double mSearchNearLongitude;

    /**
     * True when a text query drives the search. The Uri constructor sets it from whether the final
     * query is non-empty.
     */
    private boolean mSearchEnabled;

    /**
     * Starts with no label, no search-near point (NaN coordinates) and search turned off. The
     * inherited fields keep whatever the base constructor gives them.
     */
    public CBGetLocationsParams() {
        super();

        mLabel = null;
        mSearchNearName = null;
        mSearchNearLatitude = Double.NaN;
        mSearchNearLongitude = Double.NaN;

        mSearchEnabled = false;
    }

    /**
     * The superclass copies the base fields. The extra fields are copied only when src is itself a
     * CBGetLocationsParams; otherwise they reset to the same defaults as the no-argument
     * constructor.
     */
    public CBGetLocationsParams(GetLocationsParams src) {
        super(src);
        if (src instanceof CBGetLocationsParams) {
            CBGetLocationsParams src2 = (CBGetLocationsParams) src;
            mLabel = src2.mLabel;
            mSearchNearName = src2.mSearchNearName;
            mSearchNearLatitude = src2.mSearchNearLatitude;
            mSearchNearLongitude = src2.mSearchNearLongitude;
            mSearchEnabled = src2.mSearchEnabled;
        } else {
            mLabel = null;
            mSearchNearName = null;
            mSearchNearLatitude = Double.NaN;
            mSearchNearLongitude = Double.NaN;
            mSearchEnabled = false;
        }
    }

    /**
     * Each query parameter replaces the value from this() only when it is present and non-empty;
     * an absent or empty parameter keeps that value. Numbers go through parseDouble, parseFloat or
     * parseInt, so a malformed number such as latitude=abc throws NumberFormatException.
     */
    public CBGetLocationsParams(Uri uri) {
        this();

        String queryString = uri.getQueryParameter("query_string");
        setQuery(StringUtil.length(queryString) > 0 ? queryString : getQuery());

        String latitude = uri.getQueryParameter("latitude");
        setLatitude(StringUtil.length(latitude) > 0 ? Double.parseDouble(latitude) : getLatitude());

        String longitude = uri.getQueryParameter("longitude");
        setLongitude(StringUtil.length(longitude) > 0 ? Double.parseDouble(longitude) : getLongitude());

        String radius = uri.getQueryParameter("radius");
        setRadius(StringUtil.length(radius) > 0 ? Float.parseFloat(radius) : getRadius());

        String minRadius = uri.getQueryParameter("min_radius");
        setMinRadius(StringUtil.length(minRadius) > 0 ? Float.parseFloat(minRadius) : getMinRadius());

        String searchRadius = uri.getQueryParameter("search_radius");
        setSearchRadius(StringUtil.length(searchRadius) > 0 ? Float.parseFloat(searchRadius) : getSearchRadius());

        String searchLatitude = uri.getQueryParameter("search_latitude");
        setSearchLatitude(StringUtil.length(searchLatitude) > 0 ? Double.parseDouble(searchLatitude) : getSearchLatitude());

        String searchLongitude = uri.getQueryParameter("search_longitude");
        setSearchLongitude(StringUtil.length(searchLongitude) > 0 ? Double.parseDouble(searchLongitude) : getSearchLongitude());

        String sortOption = uri.getQueryParameter("sort_option");
        // An explicit sort_option wins. Otherwise the sort follows the query set above:
        // ?query_string=pizza gives RELEVANCE, and no query gives NEARBY. Placing this before
        // setQuery would choose the sort without the link's query.
        setSortOption(StringUtil.length(sortOption) > 0 ? SortOption.findByValue(sortOption) : (StringUtil.length(getQuery()) > 0 ? SortOption.RELEVANCE : SortOption.NEARBY));

        String communityIds = uri.getQueryParameter("community_ids");
        // Comma-separated ids are split as they are: community_ids=3,7 gives {"3","7"}. Nothing is
        // trimmed, so "3, 7" keeps the leading space in " 7".
        setCommunityFilterIds(StringUtil.length(communityIds) > 0 ? communityIds.split(",") : getCommunityFilterIds());

        String couponPackBrandingIds = uri.getQueryParameter("coupon_pack_branding");
        setCouponPackBrandingFilterIds(StringUtil.length(couponPackBrandingIds) > 0 ? couponPackBrandingIds.split(",") : getCouponPackBrandingFilterIds());

        String categoryIds = uri.getQueryParameter("category_ids");
        setCategoryFilterIds(StringUtil.length(categoryIds) > 0 ? categoryIds.split(",") : getCategoryFilterIds());

        String free = uri.getQueryParameter("free_access");
        // A flag parameter is true only for exactly "1". Any other non-empty value, such as
        // "true", sets FALSE instead of keeping the default.
        setFreeCouponsFilter(StringUtil.length(free) > 0 ? Boolean.valueOf(free.equals("1")) : getFreeCouponsFilter());

        String full = uri.getQueryParameter("full_access");
        setFullAccessCouponsFilter(StringUtil.length(full) > 0 ? Boolean.valueOf(full.equals("1")) : getFullAccessCouponsFilter());

        String newCoupons = uri.getQueryParameter("new");
        setNewCouponsFilter(StringUtil.length(newCoupons) > 0 ? Boolean.valueOf(newCoupons.equals("1")) : getNewCouponsFilter());

        String expiringCoupons = uri.getQueryParameter("expiring");
        setExpiringCouponsFilter(StringUtil.length(expiringCoupons) > 0 ? Boolean.valueOf(expiringCoupons.equals("1")) : getExpiringCouponsFilter());

        String popularCoupons = uri.getQueryParameter("popular");
        setPopularCouponsFilter(StringUtil.length(popularCoupons) > 0 ? Boolean.valueOf(popularCoupons.equals("1")) : getPopularCouponsFilter());

        String onlineCoupons = uri.getQueryParameter("online");
        setOnlineCouponsFilter(StringUtil.length(onlineCoupons) > 0 ? Boolean.valueOf(onlineCoupons.equals("1")) : getOnlineCouponsFilter());

        String groceryStore = uri.getQueryParameter("grocery_store");
        setGroceryStoreFilter(StringUtil.length(groceryStore) > 0 ? Boolean.valueOf(groceryStore.equals("1")) : getGroceryStoreFilter());

        String listEnabledOnly = uri.getQueryParameter("list_enabled");
        setListEnabledOnlyFilter(StringUtil.length(listEnabledOnly) > 0 ? Boolean.valueOf(listEnabledOnly.equals("1")) : getListEnabledOnlyFilter());

        String retailOnly = uri.getQueryParameter("only_retail");
        setRetailOnlyFilter(StringUtil.length(retailOnly) > 0 ? Boolean.valueOf(retailOnly.equals("1")) : getRetailOnlyFilter());

        String all = uri.getQueryParameter("all");
        setAll(StringUtil.length(all) > 0 ? Boolean.valueOf(all.equals("1")) : getAll());

        String lightMap = uri.getQueryParameter("light_map");
        setLightMap(StringUtil.length(lightMap) > 0 ? Boolean.valueOf(lightMap.equals("1")) : getLightMap());

        String communities = uri.getQueryParameter("community");
        setCommunitiesEnabled(StringUtil.length(communities) > 0 ? Boolean.valueOf(communities.equals("1")) : getCommunitiesEnabled());

        String tagFilter = uri.getQueryParameter("tag");
        setTagFilter(StringUtil.length(tagFilter) > 0 ? tagFilter : getTagFilter());

        String organizationId = uri.getQueryParameter("organization_id");
        setOrganizationIdFilter(StringUtil.length(organizationId) > 0 ? organizationId : getOrganizationIdFilter());

        String pageIndex = uri.getQueryParameter("page_index");
        setPageIndex(StringUtil.length(pageIndex) > 0 ? Integer.parseInt(pageIndex) : getPageIndex());

        String pageSize = uri.getQueryParameter("page_size");
        setPageSize(StringUtil.length(pageSize) > 0 ? Integer.parseInt(pageSize) : getPageSize());

        // Runs last so that it sees the final query. Search is enabled exactly when that query is
        // non-empty.
        setSearchEnabled(StringUtil.length(getQuery()) > 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later value. The constructor is reached only through
     * CREATOR. It does not chain to this(), so every field, the extra ones included, comes from
     * the parcel.
     */
    private CBGetLocationsParams(Parcel src) {
        setQuery(src.readString());
        setLatitude(src.readDouble());
        setLongitude(src.readDouble());
        setRadius(src.readFloat());
        setMinRadius(src.readFloat());
        setSearchRadius(src.readFloat());
        setSearchLatitude(src.readDouble());
        setSearchLongitude(src.readDouble());
        // The sort option travels as its value string and is looked up again here.
        setSortOption(SortOption.findByValue(src.readString()));
        String[] filterCommunityIds = null;
        // A count comes before each id array. A count of zero means no array follows and the ids
        // are set to null, so an empty array that was written comes back as null.
        int filterCommunityIdsCount = src.readInt();
        if (filterCommunityIdsCount > 0) {
            filterCommunityIds = new String[filterCommunityIdsCount];
            src.readStringArray(filterCommunityIds);
        }
        setCommunityFilterIds(filterCommunityIds);
        String[] filterCouponPackBrandingIds = null;
        int filterCouponPackBrandingIdsCount = src.readInt();
        if (filterCouponPackBrandingIdsCount > 0) {
            filterCouponPackBrandingIds = new String[filterCouponPackBrandingIdsCount];
            src.readStringArray(filterCouponPackBrandingIds);
        }
        setCouponPackBrandingFilterIds(filterCouponPackBrandingIds);
        String[] filterCategoryIds = null;
        int filterCategoryIdsCount = src.readInt();
        if (filterCategoryIdsCount > 0) {
            filterCategoryIds = new String[filterCategoryIdsCount];
            src.readStringArray(filterCategoryIds);
        }
        setCategoryFilterIds(filterCategoryIds);
        // The flag filters are nullable Booleans written with writeSerializable. An unset (null)
        // filter therefore stays distinct from FALSE after the round trip.
        setFreeCouponsFilter((Boolean) src.readSerializable());
        setFullAccessCouponsFilter((Boolean) src.readSerializable());
        setNewCouponsFilter((Boolean) src.readSerializable());
        setExpiringCouponsFilter((Boolean) src.readSerializable());
        setPopularCouponsFilter((Boolean) src.readSerializable());
        setOnlineCouponsFilter((Boolean) src.readSerializable());
        setGroceryStoreFilter((Boolean) src.readSerializable());
        setListEnabledOnlyFilter((Boolean) src.readSerializable());
        setRetailOnlyFilter((Boolean) src.readSerializable());
        setAll((Boolean) src.readSerializable());
        setLightMap((Boolean) src.readSerializable());
        setCommunitiesEnabled((Boolean) src.readSerializable());
        setTagFilter(src.readString());
        setOrganizationIdFilter(src.readString());
        setPageIndex(src.readInt());
        setPageSize(src.readInt());

        mLabel = src.readString();
        mSearchNearName = src.readString();
        mSearchNearLatitude = src.readDouble();
        mSearchNearLongitude = src.readDouble();

        // Stored as a single byte: 1 for true, 0 for false.
        mSearchEnabled = src.readByte() == 1;
    }

    /**
     * True only when both search-near coordinates are set. A single NaN makes the point count as
     * missing.
     */
    public final boolean hasSearchNearCoordinates() {
        return !Double.isNaN(getSearchNearLatitude()) && !Double.isNaN(getSearchNearLongitude());
    }

    public final String getLabel() {
        return mLabel;
    }

    public final void setLabel(String value) {
        mLabel = value;
    }

    public final String getSearchNearName() {
        return mSearchNearName;
    }

    public final void setSearchNearName(String value) {
        mSearchNearName = value;
    }

    public final double getSearchNearLatitude() {
        return mSearchNearLatitude;
    }

    public final void setSearchNearLatitude(double value) {
        mSearchNearLatitude = value;
    }

    public final double getSearchNearLongitude() {
        return mSearchNearLongitude;
    }

    public final void setSearchNearLongitude(double value) {
        mSearchNearLongitude = value;
    }

    public final boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    public final void setSearchEnabled(boolean value) {
        mSearchEnabled = value;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the parcel layout that the Parcel constructor mirrors.
        dest.writeString(getQuery());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeFloat(getRadius());
        dest.writeFloat(getMinRadius());
        dest.writeFloat(getSearchRadius());
        dest.writeDouble(getSearchLatitude());
        dest.writeDouble(getSearchLongitude());
        SortOption sortOption = getSortOption();
        // A null sort option is written as a null string.
        dest.writeString(sortOption != null ? sortOption.value : null);
        String[] communityFilterIds = getCommunityFilterIds();
        // A null array is written as count 0 with no array after it, which matches the reader's
        // null case.
        int communityFilterIdsCount = communityFilterIds != null ? communityFilterIds.length : 0;
        dest.writeInt(communityFilterIdsCount);
        if (communityFilterIdsCount > 0) {
            dest.writeStringArray(communityFilterIds);
        }
        String[] couponPackBrandingFilterIds = getCouponPackBrandingFilterIds();
        int couponPackBrandingFilterIdsCount = couponPackBrandingFilterIds != null ? couponPackBrandingFilterIds.length : 0;
        dest.writeInt(couponPackBrandingFilterIdsCount);
        if (couponPackBrandingFilterIdsCount > 0) {
            dest.writeStringArray(couponPackBrandingFilterIds);
        }
        String[] categoryFilterIds = getCategoryFilterIds();
        int categoryFilterIdsCount = categoryFilterIds != null ? categoryFilterIds.length : 0;
        dest.writeInt(categoryFilterIdsCount);
        if (categoryFilterIdsCount > 0) {
            dest.writeStringArray(categoryFilterIds);
        }
        dest.writeSerializable(getFreeCouponsFilter());
        dest.writeSerializable(getFullAccessCouponsFilter());
        dest.writeSerializable(getNewCouponsFilter());
        dest.writeSerializable(getExpiringCouponsFilter());
        dest.writeSerializable(getPopularCouponsFilter());
        dest.writeSerializable(getOnlineCouponsFilter());
        dest.writeSerializable(getGroceryStoreFilter());
        dest.writeSerializable(getListEnabledOnlyFilter());
        dest.writeSerializable(getRetailOnlyFilter());
        dest.writeSerializable(getAll());
        dest.writeSerializable(getLightMap());
        dest.writeSerializable(getCommunitiesEnabled());
        dest.writeString(getTagFilter());
        dest.writeString(getOrganizationIdFilter());
        dest.writeInt(getPageIndex());
        dest.writeInt(getPageSize());

        dest.writeString(mLabel);
        dest.writeString(mSearchNearName);
        dest.writeDouble(mSearchNearLatitude);
        dest.writeDouble(mSearchNearLongitude);

        dest.writeByte((byte) (mSearchEnabled ? 1 : 0));
    }

    /**
     * Required by Parcelable; builds instances through the private Parcel constructor.
     */
    public static final Creator<CBGetLocationsParams> CREATOR = new Creator<CBGetLocationsParams>() {
        public final CBGetLocationsParams createFromParcel(Parcel in) {
            return new CBGetLocationsParams(in);
        }

        public final CBGetLocationsParams[] newArray(int size) {
            return new CBGetLocationsParams[size];
        }
    };

    /**
     * Compares only the free, full-access, new, expiring, popular and online flags, the radius and
     * the three id arrays. The query, location, sort option and the other flags are ignored. Flags
     * are read through the is accessors, not the nullable getters. Float.compare counts two NaN
     * radii as equal. Arrays.equals compares ids element by element in order, so null and an empty
     * array differ. other must not be null.
     */
    public final boolean equalsFilters(GetLocationsParams other) {
        return this.isFreeCouponsFilter() == other.isFreeCouponsFilter() && this.isFullAccessCouponsFilter() == other.isFullAccessCouponsFilter() && this.isNewCouponsFilter() == other.isNewCouponsFilter() && this.isExpiringCouponsFilter() == other.isExpiringCouponsFilter() && this.isPopularCouponsFilter() == other.isPopularCouponsFilter() && this.isOnlineCouponsFilter() == other.isOnlineCouponsFilter() && Float.compare(this.getRadius(), other.getRadius()) == 0 && Arrays.equals(this.getCategoryFilterIds(), other.getCategoryFilterIds()) && Arrays.equals(this.getCommunityFilterIds(), other.getCommunityFilterIds()) && Arrays.equals(this.getCouponPackBrandingFilterIds(), other.getCouponPackBrandingFilterIds());
    }

    /**
     * Builds params from stored preferences: the sort option, the three selected id lists and the
     * show-coupons mask for new, expiring, popular and online. The free and full-access filters
     * are always TRUE. The radius is the logged-in user's market radius, or NaN when there is no
     * session or no user details.
     */
    public static final CBGetLocationsParams getDefault() {
        CBPreferencesManager prefsMgr = CBPreferencesManager.getInstance();
        SortOption sortOption = prefsMgr.getSortOption();
        String[] filterCommunityIds = prefsMgr.getSelectedCommunityCouponFilterIds();
        String[] filterCouponPackBrandingIds = prefsMgr.getSelectedCouponPackBrandingCouponFilterIds();
        String[] filterCategoryIds = prefsMgr.getSelectedCategoryCouponFilterIds();
        CBShowCouponsFilter filter = new CBShowCouponsFilter(prefsMgr.getShowCouponsFilterMask());
        CBApiManager apiMgr = CBApiManager.getInstance();
        UserSession userSession = apiMgr.getUserSession();
        UserDetails userDetails = userSession != null ? userSession.getUserDetails() : null;
        float maxRadius = userDetails != null ? userDetails.getMarketRadius() : Float.NaN;
        CBGetLocationsParams params = new CBGetLocationsParams();
        params.setSortOption(sortOption);
        params.setCommunityFilterIds(filterCommunityIds);
        params.setCouponPackBrandingFilterIds(filterCouponPackBrandingIds);
        params.setCategoryFilterIds(filterCategoryIds);
        params.setFreeCouponsFilter(Boolean.TRUE);
        params.setFullAccessCouponsFilter(Boolean.TRUE);
        params.setNewCouponsFilter(filter.isShowNew());
        params.setExpiringCouponsFilter(filter.isShowExpiring());
        params.setPopularCouponsFilter(filter.isShowPopular());
        params.setOnlineCouponsFilter(filter.isShowOnline());
        params.setRadius(maxRadius);
        return params;
    }

    /**
     * Saves the sort option, the three id lists and the four show flags to preferences. The free
     * and full-access flags, the radius and the query are not saved. The mask ORs one bit for each
     * enabled flag: new and popular give 8 | 32 = 40, and all four give 120.
     */
    public static final void setDefault(CBGetLocationsParams params) {
        CBPreferencesManager prefsMgr = CBPreferencesManager.getInstance();
        prefsMgr.setSortOption(params.getSortOption());
        prefsMgr.setSelectedCommunityCouponFilterIds(params.getCommunityFilterIds());
        prefsMgr.setSelectedCouponPackBrandingCouponFilterIds(params.getCouponPackBrandingFilterIds());
        prefsMgr.setSelectedCategoryCouponFilterIds(params.getCategoryFilterIds());
        // show-coupons bit mask: new, expiring, popular, online
        prefsMgr.setShowCouponsFilterMask(
                (params.isNewCouponsFilter() ? 8 : 0)
                | (params.isExpiringCouponsFilter() ? 16 : 0)
                | (params.isPopularCouponsFilter() ? 32 : 0)
                | (params.isOnlineCouponsFilter() ? 64 : 0)
        );
    }
}
