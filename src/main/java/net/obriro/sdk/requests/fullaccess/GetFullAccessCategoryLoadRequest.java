/*
 * Loads one page of organizations for a category with an authenticated GET. The category id goes
 * in the path, and the market id and optional paging go in the query. The reply's paging fields
 * and organizations array are read into an HttpPagedResponse, so callers get the page index, page
 * size and total pages along with the list. Integer.MIN_VALUE marks an unset page index, both when
 * sending and when the reply lacks one.
 */
package net.obriro.sdk.requests.fullaccess;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.FullAccessOrganizationLoad;
import net.obriro.sdk.requests.params.GetFullAccessCategoryLoadParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetFullAccessCategoryLoadRequest extends UserGetRequest<List<FullAccessOrganizationLoad>> {

	/** /fullaccess-load/categories/%1$s/coupons */
	private static final String REQUEST_PATH = "/fullaccess-load/categories/%1$s/coupons";

	/** The parameter key: market_id */
	private static final String PARAM_MARKET_ID = "market_id";
	
	/** The parameter key: page_index */
	private static final String PARAM_PAGE_INDEX = "page_index";

	/** The parameter key: page_size */
	private static final String PARAM_PAGE_SIZE = "page_size";
	
	/** The JSON response object key: page_index */
	private static final String JSON_KEY_PAGE_INDEX = "page_index";

	/** The JSON response object key: page_size */
	private static final String JSON_KEY_PAGE_SIZE = "page_size";
	
	/** The JSON response object key: total_pages */
	private static final String JSON_KEY_TOTAL_PAGES = "total_pages";

	/** The JSON response object key: organizations */
	private static final String JSON_KEY_ORGANIZATIONS = "organizations";
	
	private final GetFullAccessCategoryLoadParams mParams;
	
	public GetFullAccessCategoryLoadRequest(ApiManager api, GetFullAccessCategoryLoadParams params) {
		super(api, String.format(REQUEST_PATH, params.getCategoryId()));
		
		mParams = params;
	}

	@Override
	public HttpParameter[] getParameters() {
		// A page index or size of Integer.MIN_VALUE means not set and gets a null value. Any other
		// int, such as 0 or 25, is sent as its decimal string.
		final HttpParameter[] parameters = {
				// market_id
				new HttpUTF8EncodedParameter(PARAM_MARKET_ID, mParams.getMarketId()),

				// page_index
				new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX, (mParams.getPageIndex() == Integer.MIN_VALUE) ?
						(null) : (String.valueOf(mParams.getPageIndex()))),

				// page_size
				new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE, (mParams.getPageSize() == Integer.MIN_VALUE) ?
						(null) : (String.valueOf(mParams.getPageSize()))) };
		
		return parameters;
	}

	@Override
	protected HttpResponse<List<FullAccessOrganizationLoad>> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		// These defaults remain for a non-200 status or an object without the keys: index
		// MIN_VALUE, size 0 and zero pages.
		int pageIndex = Integer.MIN_VALUE;
		int pageSize = 0;
		int pageCount = 0;
		
		List<FullAccessOrganizationLoad> data = null;
		
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawBytes = raw.getData();
			
			// The body is decoded with the platform default charset. Text that is not a JSON
			// object makes new JSONObject throw.
			final String json = ((rawBytes == null) ? (null) : (new String(rawBytes)));
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
				pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
				pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
				
				final JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_ORGANIZATIONS);
				final int length = ((jsonArray == null) ? (0) : (jsonArray.length()));
				if (length > 0) {
					data = new ArrayList<FullAccessOrganizationLoad>(length);
					
					for (int i = 0; i < length; ++i) {
						// Every array element becomes an organization, with no null filtering. An
						// element that is not an object makes getJSONObject throw.
						data.add(new FullAccessOrganizationLoad(jsonArray.getJSONObject(i)));
					}
				}
			}
		}

		// Paging values are set whether or not any data was parsed. For example, a 200 body
		// {"page_index":2,"page_size":10,"total_pages":5} with no organizations gives null data
		// but index 2, size 10 and 5 pages.
		final HttpPagedResponse<List<FullAccessOrganizationLoad>> response = new HttpPagedResponse<List<FullAccessOrganizationLoad>>(raw, data);
		response.setPageIndex(pageIndex);
		response.setPageSize(pageSize);
		response.setPageCount(pageCount);

		return response;
	}
}
