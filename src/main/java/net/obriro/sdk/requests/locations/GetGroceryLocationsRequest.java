/*
 * Fetches one page of grocery locations near a point through an authenticated GET. getParameters
 * turns the params into query values, using NaN for an unset coordinate and Integer.MIN_VALUE for
 * an unset page index or size. handleAuthenticatedRawResponse reads the page metadata and the
 * locations array from a 200 reply. It returns them together in an HttpPagedResponse, so callers
 * get paging info alongside the list.
 */
package net.obriro.sdk.requests.locations;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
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

public final class GetGroceryLocationsRequest extends UserGetRequest<List<Location>> {

    protected static final String REQUEST_PATH = "/locations/groceries";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    /**
     * The reply keys match the query parameter names but are separate constants, so either side
     * can be renamed without touching the other.
     */
    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_LOCATIONS = "locations";

    private final GetLocationsParams mParams;

    public GetGroceryLocationsRequest(@NonNull final ApiManager apiManager,
                                      @NonNull final GetLocationsParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Each optional value becomes null when it holds its "unset" marker; a page index of
     * Integer.MIN_VALUE is sent as null, while page 0 is a real value and is sent as "0".
     * Coordinates use six decimals with Locale.US for a dot separator. The trailing comma adds no
     * element, so the array has four entries.
     */
    @NonNull
    @Override
    public final HttpParameter[] getParameters() {
        // build parameters
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE,
                        Double.isNaN(mParams.getLatitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE,
                        Double.isNaN(mParams.getLongitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX,
                        mParams.getPageIndex() == Integer.MIN_VALUE ? null :
                                String.valueOf(mParams.getPageIndex())),
                new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE,
                        mParams.getPageSize() == Integer.MIN_VALUE ? null :
                                String.valueOf(mParams.getPageSize())),
        };
    }

    @NonNull
    @Override
    protected final HttpResponse<List<Location>> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        List<Location> locations = null;
        // These defaults survive for non-200 replies or missing keys. A page index of
        // Integer.MIN_VALUE means unknown, while size and count fall back to 0.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            final String data = dataBytes != null && dataBytes.length > 0 ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            if (jsonData != null) {
                // parse fields
                pageIndex = jsonData.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonData.optInt(JSON_KEY_PAGE_SIZE, 0);
                pageCount = jsonData.optInt(JSON_KEY_TOTAL_PAGES, 0);

                // parse array of locations
                final JSONArray jsonLocations = jsonData.optJSONArray(JSON_KEY_LOCATIONS);
                // A missing or empty array leaves locations null rather than an empty list, so
                // callers must check for null.
                final int count = jsonLocations != null ? jsonLocations.length() : 0;
                if (count > 0) {
                    locations = new ArrayList<>(count);
                    for (int i = 0; i < count; ++i) {
                        // getJSONObject throws if an element is not an object, which aborts the
                        // whole parse instead of skipping that one entry.
                        final JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                        final Location location = new Location(jsonLocation);
                        locations.add(location);
                    }
                }
            }
        }

        // wrap in our generic paged response
        final HttpPagedResponse<List<Location>> pagedResponse = new HttpPagedResponse<>(response, locations);
        // The paging fields are set after construction, so any values parsed above reach the
        // caller even when the list itself is null.
        pagedResponse.setPageIndex(pageIndex);
        pagedResponse.setPageSize(pageSize);
        pagedResponse.setPageCount(pageCount);
        return pagedResponse;
    }
}
