/*
 * Fetches one page of organizations near a point, within an optional radius, and pairs each
 * organization with its location. getParameters builds the query from the params.
 * handleAuthenticatedRawResponse turns each element of the reply's organizations array into an
 * Organization and a Location, both read from the same JSON object. The pairs are returned as an
 * array of immutable map entries in an HttpPagedResponse that also carries the page index, page
 * size and total page count.
 */
package net.obriro.sdk.requests.locations;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Organization;
import net.obriro.sdk.requests.params.GetListEnabledOrganizationsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map.Entry serves here as a plain pair: the array keeps the reply's order, and a repeated
 * organization stays as a separate entry rather than being merged.
 */
public final class GetListEnabledOrganizationsRequest extends UserGetRequest<Map.Entry<Organization, Location>[]> {

    private static final String REQUEST_PATH = "/list-enabled-organizations";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_ORGANIZATIONS_COUNT = "organizations_count";
    private static final String JSON_KEY_ORGANIZATIONS = "organizations";

    private final GetListEnabledOrganizationsParams mParams;

    public GetListEnabledOrganizationsRequest(@NonNull final ApiManager apiManager,
                                              @NonNull final GetListEnabledOrganizationsParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Coordinates are formatted with six decimals and the radius with two, under Locale.US so the
     * decimal separator is always a dot; 48.2082 becomes "48.208200". NaN and Integer.MIN_VALUE
     * mark values that are not set, and those are passed as null.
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
    protected final HttpResponse<Map.Entry<Organization, Location>[]> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        Map.Entry<Organization, Location>[] organizationLocations = null;
        // These values are returned unchanged when the reply is not a 200 or lacks the keys.
        // Integer.MIN_VALUE means the page index is unknown.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // Only a null body is skipped here. An empty body goes on to the JSON parser, and its
            // error propagates out of this method.
            final String data = dataBytes != null ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            if (jsonData != null) {
                // parse fields
                pageIndex = jsonData.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonData.optInt(JSON_KEY_PAGE_SIZE, 0);
                pageCount = jsonData.optInt(JSON_KEY_TOTAL_PAGES, 0);
                jsonData.optInt(JSON_KEY_ORGANIZATIONS_COUNT, 0);

                // parse array of organizations
                final JSONArray jsonOrganizations = jsonData.optJSONArray(JSON_KEY_ORGANIZATIONS);
                final int count = jsonOrganizations != null ? jsonOrganizations.length() : 0;
                if (count > 0) {
                    // Java cannot create an array of a generic type directly, so a raw Map.Entry
                    // array is created and then filled with typed entries.
                    organizationLocations = new Map.Entry[count];
                    for (int i = 0; i < count; ++i) {
                        final JSONObject jsonOrganizationLocation = jsonOrganizations.getJSONObject(i);
                        // Both models are built from the same object, so the organization fields
                        // and the location fields share a single JSON element.
                        final Organization organization = new Organization(jsonOrganizationLocation);
                        final Location location = new Location(jsonOrganizationLocation);
                        // The entry is immutable, so callers cannot replace either half of a pair.
                        organizationLocations[i] = new AbstractMap.SimpleImmutableEntry<>(organization, location);
                    }
                }
            }
        }

        // wrap in our generic paged response
        final HttpPagedResponse<Map.Entry<Organization, Location>[]>
                pagedResponse = new HttpPagedResponse<>(response, organizationLocations);
        pagedResponse.setPageIndex(pageIndex);
        pagedResponse.setPageSize(pageSize);
        pagedResponse.setPageCount(pageCount);
        return pagedResponse;
    }
}
