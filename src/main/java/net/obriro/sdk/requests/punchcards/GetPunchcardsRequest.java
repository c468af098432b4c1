/*
 * Lists punchcards page by page as an authenticated GET, optionally near a location and under a
 * filter. getParameters turns each field of the params into a query value, treating NaN
 * coordinates and Integer.MIN_VALUE paging fields as not set and passing null for them.
 * handleAuthenticatedRawResponse reads the paging figures and the "punchcards" array from a 200
 * reply. It returns them together in a PunchcardsHttpResponse, so callers get the page position
 * alongside the items.
 */
package net.obriro.sdk.requests.punchcards;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetPunchcardsParams;
import net.obriro.sdk.requests.user.UserGetRequest;
import net.obriro.sdk.response.PunchcardsHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetPunchcardsRequest extends UserGetRequest<Punchcard[]> {

	private static final String REQUEST_PATH = "/punchcards";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_FILTER = "filter";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_PUNCHCARDS_COUNT = "punchcards_count";
    private static final String JSON_KEY_PUNCHCARDS = "punchcards";

	private final GetPunchcardsParams mParams;

    public GetPunchcardsRequest(final ApiManager apiManager,
			                    final GetPunchcardsParams params) {
        super(apiManager, REQUEST_PATH);

        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Coordinates are formatted with Locale.US so the decimal separator is a dot, rounded to
        // six places: 51.5074321 becomes 51.507432.
        return new HttpParameter[]{
            new HttpUTF8EncodedParameter(PARAM_LATITUDE,
            	Double.isNaN(mParams.getLatitude())
            		? null
           			: String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE,
            	Double.isNaN(mParams.getLongitude())
            		? null
            		: String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
           	new HttpUTF8EncodedParameter(PARAM_FILTER,
           		(mParams.getFilter() != null)
           			? mParams.getFilter().value
           			: null),
			new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX,
				(mParams.getPageIndex() == Integer.MIN_VALUE)
					? null
					: String.valueOf(mParams.getPageIndex())),
			new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE,
				(mParams.getPageSize() != Integer.MIN_VALUE)
					? String.valueOf(mParams.getPageSize())
					: null)};
    }

    @SuppressWarnings("boxing")
	@Override
    protected final HttpResponse<Punchcard[]> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
    	final int code = rawResponse.getCode();
    	Punchcard[] punchcards = null;
		// These defaults are what the response carries when the code is not 200 or the body is
		// empty: the page index stays at the MIN_VALUE marker and the counts stay at zero.
		int pageIndex = Integer.MIN_VALUE;
		int pageSize = 0;
		int pageCount = 0;
		int totalPunchcards = 0;

       if (code == 200) {
    		final byte[] data = rawResponse.getData();
    		// An empty body is treated as no body, so the parser never sees an empty string.
    		final String jsonString = ((data != null) && (data.length > 0)) ? new String(data) : null;
           final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;

            if (json != null) {
				// Each paging field falls back on its own, so a reply with punchcards but no
				// "total_pages" still yields the items, with a page count of zero.
				pageIndex = json.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
				pageSize = json.optInt(JSON_KEY_PAGE_SIZE, 0);
				pageCount = json.optInt(JSON_KEY_TOTAL_PAGES, 0);
				totalPunchcards = json.optInt(JSON_KEY_PUNCHCARDS_COUNT, 0);

    			final JSONArray punchcardsJSON = json.optJSONArray(JSON_KEY_PUNCHCARDS);
    			final int count = (punchcardsJSON != null) ? punchcardsJSON.length() : 0;

                // No array or an empty one leaves punchcards null rather than a zero-length array.
                if (count > 0) {
                    punchcards = new Punchcard[count];

                    for (int i = 0; i < count; i++) {
                        final JSONObject punchcardJSON = punchcardsJSON.getJSONObject(i);
                        punchcards[i] = new Punchcard(punchcardJSON);
                    }
                }
            }
        }

        // The paging setters run for every code, so a failed call still reports the defaults set
        // above.
        PunchcardsHttpResponse response = new PunchcardsHttpResponse(rawResponse, punchcards);
		response.setPageIndex(pageIndex);
		response.setPageSize(pageSize);
		response.setPageCount(pageCount);
		response.setTotalPunchcards(totalPunchcards);
        return response;
    }

}
