/*
 * Fetches one page of locations together with advertisement groups from the same locations
 * endpoint that GetLocationsRequest uses, and wraps them with page and count metadata in a
 * LocationsHttpResponse. Query parameters are not built here: an inner GetLocationsRequest holds
 * the GetLocationsParams, and getParameters forwards to it, so both requests send identical
 * filters. handleAuthenticatedRawResponse parses only an HTTP 200 body. Any other status, or an
 * empty body, yields a null LocationsList, while the metadata setters still run with their
 * defaults.
 */
package net.obriro.sdk.requests.locations;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.AdvertisementGroup;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.LocationsList;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.requests.user.UserGetRequest;
import net.obriro.sdk.response.LocationsHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetLocationsListRequest extends UserGetRequest<LocationsList> {

	//******************************************************************************************************
	// Constants

	private static final String JSON_KEY_PAGE_INDEX = "page_index";
	private static final String JSON_KEY_PAGE_SIZE = "page_size";
	private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
	private static final String JSON_KEY_ORGANIZATIONS_COUNT = "organizations_count";
	private static final String JSON_KEY_COUPONS_COUNT = "coupons_count";
	private static final String JSON_KEY_PUNCHCARDS_COUNT = "punchcards_count";
	private static final String JSON_KEY_COLLAPSED = "collapsed";
	private static final String JSON_KEY_LOCATIONS = "locations";
	private static final String JSON_KEY_AD_GROUPS = "ad_groups";

	//******************************************************************************************************
	// Fields

	private final GetLocationsRequest mGetLocationsRequest;

	//******************************************************************************************************
	// Public Methods

	/**
	 * 
	 * @param manager
	 * @param params
	 */
	public GetLocationsListRequest(ApiManager manager, GetLocationsParams params) {
		// Reuses GetLocationsRequest.REQUEST_PATH, which is protected and reachable only because
		// both classes share a package.
		super(manager, GetLocationsRequest.REQUEST_PATH);

		// Built only to supply parameters; this class never invokes its response handling.
		mGetLocationsRequest = new GetLocationsRequest(manager, params);
	}

	//******************************************************************************************************
	// Overridden Methods

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpParameter[] getParameters() {
		return mGetLocationsRequest.getParameters();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResponse<LocationsList> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
		LocationsList result = null;
		LocationsHttpResponse<LocationsList> apiResponse;
		// Integer.MIN_VALUE marks an absent page index, the same sentinel GetLocationsRequest uses
		// to leave page_index out of the query; the other counts default to 0.
		int pageIndex = Integer.MIN_VALUE;
		int pageSize = 0;
		int pageCount = 0;
		int organizationsCount = 0;
		int couponsCount = 0;
		int punchcardsCount = 0;
		boolean collapsed = false;

		if (rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawData = rawResponse.getData();
			// A null or zero-length body is treated as no data instead of being parsed, since new
			// JSONObject on an empty string would throw; a malformed non-empty body still throws
			// JSONException out of this method.
			final String dataString = (rawData == null || rawData.length <= 0) ? null : new String(rawData);
			final JSONObject jsonObject = (dataString == null) ? null : new JSONObject(dataString);

			if (jsonObject != null) {
				pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
				pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
				pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
				organizationsCount = jsonObject.optInt(JSON_KEY_ORGANIZATIONS_COUNT, 0);
				couponsCount = jsonObject.optInt(JSON_KEY_COUPONS_COUNT, 0);
				punchcardsCount = jsonObject.optInt(JSON_KEY_PUNCHCARDS_COUNT, 0);
				collapsed = jsonObject.optBoolean(JSON_KEY_COLLAPSED, false);

				final JSONArray locationsJsonArray = jsonObject.optJSONArray(JSON_KEY_LOCATIONS);
				final int locationsCount = (locationsJsonArray != null) ? locationsJsonArray.length() : 0;
				final JSONArray adsJsonArray = jsonObject.optJSONArray(JSON_KEY_AD_GROUPS);
				final int adsCount = (adsJsonArray != null) ? adsJsonArray.length() : 0;

				// A LocationsList exists only if at least one array has entries. For example, an
				// empty locations array with two ad_groups gives a list whose advertisement groups
				// are set but whose setLocations is never called, while both arrays empty leaves
				// result null.
				if (locationsCount > 0 || adsCount > 0) {
					result = new LocationsList();

					/**
					 * Locations
					 */
					if (locationsCount > 0) {
						final Location[] locationsArray = new Location[locationsCount];

						for (int i = 0; i < locationsCount; ++i) {
							// getJSONObject throws if an element is not an object, aborting the
							// whole parse rather than skipping that entry.
							final JSONObject locationJsonObject = locationsJsonArray.getJSONObject(i);
							locationsArray[i] = new Location(locationJsonObject);
						}

						result.setLocations(locationsArray);
					}

					/**
					 * Ad Groups
					 */
					if (adsCount > 0) {
						final AdvertisementGroup[] adsArray = new AdvertisementGroup[adsCount];

						for (int i = 0; i < adsCount; ++i) {
							final JSONObject adJsonObject = adsJsonArray.getJSONObject(i);
							adsArray[i] = new AdvertisementGroup(adJsonObject);
						}

						result.setAdvertisementGroups(adsArray);
					}
				}
			}
		}

		// Runs for every status, so callers get the defaults (page index MIN_VALUE, counts 0,
		// collapsed false) when the status was not 200 or the body lacked those keys.
		apiResponse = new LocationsHttpResponse<LocationsList>(rawResponse, result);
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
