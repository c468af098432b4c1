/*
 * Fetches one page of an organisation's locations as an authenticated GET, optionally with a
 * reference coordinate and paging values. The constructor puts the organisation id into the path.
 * getParameters turns the stored params into query values, treating NaN and Integer.MIN_VALUE as
 * unset. handleAuthenticatedRawResponse turns a 200 body into Location objects plus page metadata.
 * Any other status still yields a paged response, with null items and default page values.
 */
package net.obriro.sdk.requests.locations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetOrganisationLocationsRequest extends UserGetRequest<List<Location>> {

    /**
     * The single placeholder receives the organisation id from the params, so an id of 42 gives
     * /locations/organization/42.
     */
    protected static final String REQUEST_PATH = "/locations/organization/%1$s";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_LOCATIONS = "locations";

    /**
     * Read each time getParameters runs, whereas the organisation id is read only once, in the
     * constructor.
     */
    private final GetLocationsParams mParams;

    /**
     * Constructor.
     *
     * @param manager
     *            The ApiManager to use when executing this request.
     * @param params
     *            The input parameters of this request.
     */
    public GetOrganisationLocationsRequest(ApiManager manager, GetLocationsParams params) {
        super(manager, String.format(REQUEST_PATH, params.getOrganizationIdFilter()));
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.6f
        // rounds to six places, so 48.1374 becomes "48.137400". A NaN coordinate, or a page index
        // or size equal to Integer.MIN_VALUE, is passed with a null value instead of being
        // formatted.
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude()) ? null
                        : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude()) ? null
                        : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),

                new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX,
                        mParams.getPageIndex() != Integer.MIN_VALUE ? String.valueOf(mParams.getPageIndex()) : null),
                new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE,
                        mParams.getPageSize() != Integer.MIN_VALUE ? String.valueOf(mParams.getPageSize()) : null),

        };
    }

    @Override
    protected final HttpResponse<List<Location>> handleAuthenticatedRawResponse(HttpRawResponse rawResponse)
            throws Throwable {
        // These defaults reach the result unchanged for any status other than 200 or an empty
        // body: null items, a page index of Integer.MIN_VALUE, and a size and count of 0.
        List<Location> items = null;
        String resultStr = null;
        JSONObject resultDict = null;
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;

        switch (rawResponse.getCode()) {
        case 200:
            byte[] data = rawResponse.getData();
            // A null or zero-length body leaves resultStr null, so no JSON parsing is attempted.
            if (data != null && data.length > 0) {
                resultStr = new String(data);
            }
            if (resultStr != null) {
                resultDict = new JSONObject(resultStr);
            }
            if (resultDict != null) {
                // Missing keys fall back to the same defaults as above, so callers can detect an
                // absent page index by Integer.MIN_VALUE.
                pageIndex = resultDict.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = resultDict.optInt(JSON_KEY_PAGE_SIZE, 0);
                pageCount = resultDict.optInt(JSON_KEY_TOTAL_PAGES, 0);

                JSONArray arr = resultDict.optJSONArray(JSON_KEY_LOCATIONS);
                int count = arr != null ? arr.length() : 0;
                // A missing or empty locations array leaves items null rather than an empty list.
                // Every element must be a JSON object, or getJSONObject throws.
                if (count > 0) {
                    items = new ArrayList<Location>(count);
                    for (int i = 0; i < count; i++) {
                        items.add(new Location(arr.getJSONObject(i)));
                    }
                }
            }
            break;
        }

        // Page metadata is copied onto the response even when the status was not 200.
        HttpPagedResponse<List<Location>> res = new HttpPagedResponse<List<Location>>(rawResponse, items);
        res.setPageIndex(pageIndex);
        res.setPageSize(pageSize);
        res.setPageCount(pageCount);

        return res;
    }
}
