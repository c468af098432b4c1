package net.obriro.sdk.requests.locations;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.requests.user.UserGetRequest;
import net.obriro.sdk.response.LocationsHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the filtered, paged query for the locations endpoint. It returns the locations as a list
 * along with the paging and count metadata from the response body.
 */
public final class GetLocationsRequest extends UserGetRequest<List<Location>> {

	//******************************************************************************************************
	// Constants

	public static final String PARAM_QUERY_STRING = "query_string";
	public static final String PARAM_LATITUDE = "latitude";
	public static final String PARAM_LONGITUDE = "longitude";
	public static final String PARAM_RADIUS = "radius";
	public static final String PARAM_MIN_RADIUS = "min_radius";
	public static final String PARAM_SEARCH_RADIUS = "search_radius";
	public static final String PARAM_SEARCH_LATITUDE = "search_latitude";
	public static final String PARAM_SEARCH_LONGITUDE = "search_longitude";
	public static final String PARAM_SORT_OPTION = "sort_option";
	public static final String PARAM_COMMUNITY_IDS = "community_ids";
	public static final String PARAM_COUPON_PACK_BRANDING_IDS = "coupon_pack_branding";
	public static final String PARAM_CATEGORY_IDS = "category_ids";
	public static final String PARAM_FREE_ACCESS = "free_access";
	public static final String PARAM_FULL_ACCESS = "full_access";
	public static final String PARAM_NEW = "new";
	public static final String PARAM_EXPIRING = "expiring";
	public static final String PARAM_POPULAR = "popular";
	public static final String PARAM_ONLINE = "online";
	public static final String PARAM_GROCERY_STORE = "grocery_store";
	public static final String PARAM_LIST_ENABLED = "list_enabled";
	public static final String PARAM_ONLY_RETAIL = "only_retail";
	public static final String PARAM_ALL = "all";
	public static final String PARAM_LIGHT_MAP = "light_map";
	public static final String PARAM_COMMUNITY = "community";
	public static final String PARAM_TAG = "tag";
	public static final String PARAM_ORGANIZATION_ID = "organization_id";
	public static final String PARAM_PAGE_INDEX = "page_index";
	public static final String PARAM_PAGE_SIZE = "page_size";

	/**
	 * This is protected so that GetLocationsListRequest can target the same path.
	 */
	protected static final String REQUEST_PATH = "/locations";

	/*
	 * Returned JSON keys
	 */
	private static final String JSON_KEY_PAGE_INDEX = "page_index";
	private static final String JSON_KEY_PAGE_SIZE = "page_size";
	private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
	private static final String JSON_KEY_ORGANIZATIONS_COUNT = "organizations_count";
	private static final String JSON_KEY_COUPONS_COUNT = "coupons_count";
	private static final String JSON_KEY_PUNCHCARDS_COUNT = "punchcards_count";
	private static final String JSON_KEY_COLLAPSED = "collapsed";
	private static final String JSON_KEY_LOCATIONS = "locations";

	//******************************************************************************************************
	// Fields

	private final GetLocationsParams mParams;

	//******************************************************************************************************
	// Public Methods

	/**
	 * 
	 * @param manager
	 * @param params
	 */
	public GetLocationsRequest(ApiManager manager, GetLocationsParams params) {
		super(manager, REQUEST_PATH);
		mParams = params;
	}

	//******************************************************************************************************
	// Overridden Methods

	@Override
	public final HttpParameter[] getParameters() {
		// The size 28 must equal the number of slots filled below, indices 0 to 27. Each slot is
		// always assigned, and an unset option gets a null value rather than being left out.
		// Adding a parameter means growing this array.
		final HttpParameter[] headers = new HttpParameter[28];
		String valueString = null;

		/**
		 * @param String
		 *            query_string: term used to search locations (optional)
		 */
		valueString = mParams.getQuery();
		headers[0] = new HttpUTF8EncodedParameter(PARAM_QUERY_STRING, valueString);

		/**
		 * @param double
		 *            latitude: US formatted latitude
		 */
		valueString = Double.isNaN(mParams.getLatitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLatitude());
		headers[1] = new HttpUTF8EncodedParameter(PARAM_LATITUDE, valueString);

		/**
		 * @param double
		 *            longitude: US formatted longitude
		 */
		valueString = Double.isNaN(mParams.getLongitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLongitude());
		headers[2] = new HttpUTF8EncodedParameter(PARAM_LONGITUDE, valueString);

		/**
		 * @param float
		 *            radius: distance from given location to return locations
		 */
		valueString = Float.isNaN(mParams.getRadius()) ? null : String.format(Locale.US, "%1$.2f", mParams.getRadius());
		headers[3] = new HttpUTF8EncodedParameter(PARAM_RADIUS, valueString);

		/**
		 * @param float
		 *            min_radius: distance from given location to return
		 *            locations (optional)
		 */
		valueString = Float.isNaN(mParams.getMinRadius()) ? null : String.format(Locale.US, "%1$.4f", mParams.getMinRadius());
		headers[4] = new HttpUTF8EncodedParameter(PARAM_MIN_RADIUS, valueString);

		/**
		 * @param float
		 *            search_radius: distance from given location to return
		 *            locations (optional)
		 */
		valueString = Float.isNaN(mParams.getSearchRadius()) ? null : String.format(Locale.US, "%1$.4f", mParams.getSearchRadius());
		headers[5] = new HttpUTF8EncodedParameter(PARAM_SEARCH_RADIUS, valueString);

		/**
		 * @param double
		 *            search_latitude: US formatted latitude (optional)
		 */
		valueString = Double.isNaN(mParams.getSearchLatitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getSearchLatitude());
		headers[6] = new HttpUTF8EncodedParameter(PARAM_SEARCH_LATITUDE, valueString);

		/**
		 * @param double
		 *            search_longitude: US formatted longitude (optional)
		 */
		valueString = Double.isNaN(mParams.getSearchLongitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getSearchLongitude());
		headers[7] = new HttpUTF8EncodedParameter(PARAM_SEARCH_LONGITUDE, valueString);

		/**
		 * @param int
		 *            sort_option: value of the selected sort option (optional)
		 */
		valueString = ((mParams.getSortOption() == null) ? null : String.valueOf(mParams.getSortOption().value));
		headers[8] = new HttpUTF8EncodedParameter(PARAM_SORT_OPTION, valueString);

		/**
		 * community_ids: comma separated community ids (optional)
		 */
		valueString = HttpParameter.buildSeparatedValues(mParams.getCommunityFilterIds(), ",");
		headers[9] = new HttpUTF8EncodedParameter(PARAM_COMMUNITY_IDS, valueString);

		/**
		 * coupon_pack_branding: comma separated coupon pack branding ids
		 * (optional)
		 */
		valueString = HttpParameter.buildSeparatedValues(mParams.getCouponPackBrandingFilterIds(), ",");
		headers[10] = new HttpUTF8EncodedParameter(PARAM_COUPON_PACK_BRANDING_IDS, valueString);

		/**
		 * category_ids: comma separated category ids (optional)
		 */
		valueString = HttpParameter.buildSeparatedValues(mParams.getCategoryFilterIds(), ",");
		headers[11] = new HttpUTF8EncodedParameter(PARAM_CATEGORY_IDS, valueString);

		/**
		 * @param int[1,0]
		 *            free_access: restrict locations to those with coupons the
		 *            user has free access to (optional)
		 */
		valueString = (mParams.getFreeCouponsFilter() == null) ? null : ((mParams.getFreeCouponsFilter()) ? "1" : "0");
		headers[12] = new HttpUTF8EncodedParameter(PARAM_FREE_ACCESS, valueString);

		/**
		 * @param int[1,0]
		 *            full_access: full access coupons filter (optional)
		 */
		valueString = (mParams.getFullAccessCouponsFilter() == null) ? null : ((mParams.getFullAccessCouponsFilter()) ? "1" : "0");
		headers[13] = new HttpUTF8EncodedParameter(PARAM_FULL_ACCESS, valueString);

		/**
		 * @param int[1,0]
		 *            new: restrict locations to those with new coupons
		 *            (optional)
		 */
		valueString = (mParams.getNewCouponsFilter() == null) ? null : ((mParams.getNewCouponsFilter()) ? "1" : "0");
		headers[14] = new HttpUTF8EncodedParameter(PARAM_NEW, valueString);

		/**
		 * @param int[1,0]
		 *            expiring: restrict locations to those with
		 *            expiring coupons (optional)
		 */
		valueString = (mParams.getExpiringCouponsFilter() == null) ? null : ((mParams.getExpiringCouponsFilter()) ? "1" : "0");
		headers[15] = new HttpUTF8EncodedParameter(PARAM_EXPIRING, valueString);

		/**
		 * @param int[1,0]
		 *            popular: restrict locations to those with popular
		 *            coupons (optional)
		 */
		valueString = (mParams.getPopularCouponsFilter() == null) ? null : ((mParams.getPopularCouponsFilter()) ? "1" : "0");
		headers[16] = new HttpUTF8EncodedParameter(PARAM_POPULAR, valueString);

		/**
		 * @param int[1,0]
		 *            online: restrict locations to online coupons (optional)
		 */
		valueString = (mParams.getOnlineCouponsFilter() == null) ? null : ((mParams.getOnlineCouponsFilter()) ? "1" : "0");
		headers[17] = new HttpUTF8EncodedParameter(PARAM_ONLINE, valueString);

		/**
		 * @param int[1,0]
		 *            grocery_store: restrict grocery store locations (optional)
		 */
		valueString = (mParams.getGroceryStoreFilter() == null) ? null : ((mParams.getGroceryStoreFilter()) ? "1" : "0");
		headers[18] = new HttpUTF8EncodedParameter(PARAM_GROCERY_STORE, valueString);

		/**
		 * @param int[1,0]
		 *            list_enabled: restrict locations that have list enabled
		 *            (optional)
		 */
		valueString = (mParams.getListEnabledOnlyFilter() == null) ? null : ((mParams.getListEnabledOnlyFilter()) ? "1" : "0");
		headers[19] = new HttpUTF8EncodedParameter(PARAM_LIST_ENABLED, valueString);

		/**
		 * @param int[1]
		 *            only_retail: restrict locations of type retail, only sent
		 *            when enabled (optional)
		 */
		valueString = (mParams.getRetailOnlyFilter() == null || mParams.getRetailOnlyFilter() == false) ? null : "1";
		headers[20] = new HttpUTF8EncodedParameter(PARAM_ONLY_RETAIL, valueString);

		/**
		 * @param int[1,0]
		 *            all: return all coupons (optional)
		 */
		valueString = (mParams.getAll() == null) ? null : ((mParams.getAll()) ? "1" : "0");
		headers[21] = new HttpUTF8EncodedParameter(PARAM_ALL, valueString);

		/**
		 * @param int[1,0]
		 *            light_map: return only unique latitude / longitude pairs
		 *            (optional)
		 */
		valueString = (mParams.getLightMap() == null) ? null : ((mParams.getLightMap()) ? "1" : "0");
		headers[22] = new HttpUTF8EncodedParameter(PARAM_LIGHT_MAP, valueString);

		/**
		 * @param int[1,0]
		 *            community: return only locations with community coupons. 0
		 *            = not filter 1 = filter (optional)
		 */
		valueString = (mParams.getCommunitiesEnabled() == null) ? null : 
			((mParams.getCommunitiesEnabled()) ? "1" : "0");
		headers[23] = new HttpUTF8EncodedParameter(PARAM_COMMUNITY, valueString);

		/**
		 * @param String
		 *            tag: return locations that match this tag (optional)
		 */
		valueString = mParams.getTagFilter();
		headers[24] = new HttpUTF8EncodedParameter(PARAM_TAG, valueString);

		/**
		 * @param String
		 *            organization_id: organization for which to retrieve
		 *            locations (optional)
		 */
		valueString = mParams.getOrganizationIdFilter();
		headers[25] = new HttpUTF8EncodedParameter(PARAM_ORGANIZATION_ID, valueString);

		/**
		 * @param int
		 *            page_index: get locations for this page (optional)
		 */
		valueString = (mParams.getPageIndex() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageIndex());
		headers[26] = new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX, valueString);

		/**
		 * @param int
		 *            page_size: get this many locations on each page (optional)
		 */
		valueString = (mParams.getPageSize() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageSize());
		headers[27] = new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE, valueString);

		return headers;
	}

	@Override
	protected final HttpResponse<List<Location>> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
		List<Location> locationsList = null;
		LocationsHttpResponse<List<Location>> apiResponse;
		// The default of Integer.MIN_VALUE keeps a missing page index distinct from page 0.
		int pageIndex = Integer.MIN_VALUE;
		int pageSize = 0;
		int pageCount = 0;
		int organizationsCount = 0;
		int couponsCount = 0;
		int punchcardsCount = 0;
		boolean collapsed = false;

		if (rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawData = rawResponse.getData();
			// A missing or empty body skips parsing and leaves the list null. The bytes are
			// decoded with the platform default charset.
			final String dataString = (rawData == null || rawData.length <= 0) ? null : new String(rawData);
			final JSONObject jsonObject = (dataString == null) ? null : new JSONObject(dataString);

			if (jsonObject != null) {
				// optInt and optBoolean fall back to the given defaults when a key is absent or
				// cannot be converted.
				pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
				pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
				pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
				organizationsCount = jsonObject.optInt(JSON_KEY_ORGANIZATIONS_COUNT, 0);
				couponsCount = jsonObject.optInt(JSON_KEY_COUPONS_COUNT, 0);
				punchcardsCount = jsonObject.optInt(JSON_KEY_PUNCHCARDS_COUNT, 0);
				collapsed = jsonObject.optBoolean(JSON_KEY_COLLAPSED, false);

				final JSONArray locationsJsonArray = jsonObject.optJSONArray(JSON_KEY_LOCATIONS);
				final int locationsCount = (locationsJsonArray != null) ? locationsJsonArray.length() : 0;

				// When there are no locations the list stays null, not empty, so callers must
				// check for null.
				if (locationsCount > 0) {
					locationsList = new ArrayList<Location>(locationsCount);

					for (int i = 0; i < locationsCount; ++i) {
						// An element that is not a JSON object makes getJSONObject throw, and then
						// no response is built.
						final JSONObject locationJsonObject = locationsJsonArray.getJSONObject(i);

						locationsList.add(new Location(locationJsonObject));
					}
				}
			}
		}

		// The metadata is attached even on non-200 responses, where it carries the defaults set
		// above.
		apiResponse = new LocationsHttpResponse<List<Location>>(rawResponse, locationsList);
		apiResponse.setPageIndex(pageIndex);
		apiResponse.setPageSize(pageSize);
		apiResponse.setPageCount(pageCount);
		apiResponse.setOrganizationsCount(organizationsCount);
		apiResponse.setCouponsCount(couponsCount);
		apiResponse.setPunchcardsCount(punchcardsCount);
		apiResponse.setCollapsed(collapsed);

		return apiResponse;
	}

}
