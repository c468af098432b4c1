/*
 * Requests per-type counts for the user, optionally narrowed by a location circle and by access
 * flags. It parses the "items" array of a 200 body into a list of Count. Query values are
 * formatted from the params object, and unset values become parameters with null values.
 */
package net.obriro.sdk.requests.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.requests.params.GetCountsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCountsRequest extends UserGetRequest<List<Count>> {

    private static final String REQUEST_PATH = "/counts";

    private static final String PARAM_TYPES = "types";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_FREE_ACCESS = "free_access";
    private static final String PARAM_FULL_ACCESS = "full_access";

    private static final String JSON_KEY_ITEMS = "items";

    /**
     * Supplied at construction and read each time the parameters are built.
     */
    private final GetCountsParams mParams;

    public GetCountsRequest(ApiManager manager, GetCountsParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Types are joined by buildSeparatedValues with ",". A NaN latitude, longitude or radius
        // means "not set" and gives a null value. Otherwise Locale.US keeps a dot as the decimal
        // mark, so latitude 48.8566 becomes "48.856600" and radius 2.5f becomes "2.50". The access
        // filters are three-state: true gives "1", false gives "0", and null leaves the value
        // null.
        return new HttpParameter[]{
            new HttpUTF8EncodedParameter(PARAM_TYPES, HttpParameter.buildSeparatedValues(mParams.getTypes(), ",")),
            new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())? null : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())? null : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
            new HttpUTF8EncodedParameter(PARAM_RADIUS, Float.isNaN(mParams.getRadius())? null : String.format(Locale.US, "%1$.2f", mParams.getRadius())),
            new HttpUTF8EncodedParameter(PARAM_FREE_ACCESS, mParams.getFreeAccessFilter() != null? mParams.getFreeAccessFilter() ? "1" : "0" : null),
            new HttpUTF8EncodedParameter(PARAM_FULL_ACCESS, mParams.getFullAccessFilter() != null? mParams.getFullAccessFilter() ? "1" : "0" : null)
        };
    }

    @Override
    protected final HttpResponse<List<Count>> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // Stays null for non-200 codes, a missing body, or an absent or empty "items" array.
        List<Count> counts = null;
        switch (rawResponse.getCode()) {
            case 200: {
                String responseBody = null;
                byte[] responseData = rawResponse.getData();
                if (responseData != null) {
                    // Decoded with the platform default charset.
                    responseBody = new String(responseData);
                }
                JSONObject jsonObject = null;
                if (responseBody != null) {
                    jsonObject = new JSONObject(responseBody);
                }
                if (jsonObject != null) {
                    // optJSONArray returns null rather than throwing when "items" is missing.
                    JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
                    int len = jsonArray != null ? jsonArray.length() : 0;
                    if (len > 0) {
                        counts = new ArrayList<>(len);
                        for (int i = 0; i < len; i++) {
                            // Items are added in array order, and a non-object element makes
                            // getJSONObject throw.
                            counts.add(new Count(jsonArray.getJSONObject(i)));
                        }
                    }
                }
                break;
            }
        }
        return new HttpResponse<>(rawResponse, counts);
    }

}
