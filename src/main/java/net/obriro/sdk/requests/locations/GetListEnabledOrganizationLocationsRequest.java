/*
 * Fetches one page of locations for a single organization, identified by the id placed in the
 * path, around a point and within an optional radius. Query values are built from the params, with
 * NaN or Integer.MIN_VALUE meaning "not set". A 200 reply is parsed into page metadata plus a list
 * of Location objects and returned in an HttpPagedResponse. Other statuses return the same wrapper
 * with a null list and the default paging values.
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
import net.obriro.sdk.requests.params.GetListEnabledOrganizationLocationsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetListEnabledOrganizationLocationsRequest extends UserGetRequest<List<Location>> {

    private static final String REQUEST_PATH = "/list-enabled-organizations/%1$s/locations";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_LOCATIONS = "locations";

    private final GetListEnabledOrganizationLocationsParams mParams;

    public GetListEnabledOrganizationLocationsRequest(@NonNull final ApiManager apiManager,
                                                     @NonNull final GetListEnabledOrganizationLocationsParams params) {
        // The organization id fills the %1$s slot once, here at construction; "7" yields
        // "/list-enabled-organizations/7/locations".
        super(apiManager, String.format(REQUEST_PATH, params.getOrganizationId()));
        mParams = params;
    }

    /**
     * Coordinates get six decimals and the radius two, all under Locale.US so the separator is
     * always a dot; a radius of 2.5f becomes "2.50". A NaN float or double, or a page value of
     * Integer.MIN_VALUE, is passed as null. The trailing comma adds no element, so the array holds
     * five entries.
     */
    @NonNull
    @Override
    public final HttpParameter[] getParameters() {
        // build parameters
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE,
                        Double.isNaN(mParams.getLatitude())
                                ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE,
                        Double.isNaN(mParams.getLongitude())
                                ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_RADIUS,
                        Float.isNaN(mParams.getRadius()) ? null :
                                String.format(Locale.US, "%1$.2f", mParams.getRadius())),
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
        // These defaults are used when the status is not 200, the body is empty, or a key is
        // absent. A page index of Integer.MIN_VALUE signals unknown, and size and count fall back
        // to 0.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // A 200 with an empty body is treated like a missing body and yields no page data.
            final String data = dataBytes != null && dataBytes.length > 0 ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            if (jsonData != null) {
                // parse fields
                pageIndex = jsonData.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonData.optInt(JSON_KEY_PAGE_SIZE, 0);
                pageCount = jsonData.optInt(JSON_KEY_TOTAL_PAGES, 0);

                // parse array of locations
                final JSONArray jsonLocations = jsonData.optJSONArray(JSON_KEY_LOCATIONS);
                // With no array or an empty one, locations stays null rather than becoming an
                // empty list.
                final int count = jsonLocations != null ? jsonLocations.length() : 0;
                if (count > 0) {
                    locations = new ArrayList<>(count);
                    for (int i = 0; i < count; ++i) {
                        // A non-object element makes getJSONObject throw, which ends the parse for
                        // the whole page.
                        final JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                        locations.add(new Location(jsonLocation));
                    }
                }
            }
        }

        // wrap in our generic paged response
        final HttpPagedResponse<List<Location>> pagedResponse = new HttpPagedResponse<>(response, locations);
        pagedResponse.setPageIndex(pageIndex);
        pagedResponse.setPageSize(pageSize);
        pagedResponse.setPageCount(pageCount);
        return pagedResponse;
    }
}
