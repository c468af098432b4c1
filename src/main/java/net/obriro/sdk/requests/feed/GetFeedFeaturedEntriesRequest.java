/*
 * Fetches featured feed entries with an authenticated GET to /feed/featured, sending the requested
 * count from the params as the items query parameter. getParameters supplies the query, and
 * handleAuthenticatedRawResponse turns the JSON reply's items array into a list of FeedEntry
 * objects. The params object is read only when the parameters are built.
 */
package net.obriro.sdk.requests.feed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.requests.params.GetFeedFeaturedEntriesParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetFeedFeaturedEntriesRequest extends UserGetRequest<List<FeedEntry>> {

	/** /feed/featured */
	private static final String REQUEST_PATH = "/feed/featured";

	/** The request parameter key: items */
	private static final String PARAM_ITEMS = "items";

	/** The JSON response object key: items */
	private static final String JSON_KEY_ITEMS = "items";
	
	private final GetFeedFeaturedEntriesParams mParams;
	
	public GetFeedFeaturedEntriesRequest(final ApiManager api, final GetFeedFeaturedEntriesParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}
	
	@Override
	public final HttpParameter[] getParameters() {
		// The count is turned into text with String.valueOf, so a count of 20 becomes the value
		// "20".
		HttpParameter[] parameters = {
			// items
			new HttpUTF8EncodedParameter(PARAM_ITEMS, String.valueOf(mParams.getCount())) };
		
		return parameters;
	}

	@Override
	protected final HttpResponse<List<FeedEntry>> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		List<FeedEntry> data = null;
		
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			byte[] rawBytes = raw.getData();
			
			// An empty body is treated like a missing one. A 200 reply with zero bytes gives null
			// data instead of reaching new JSONObject(""), which would throw a JSONException.
			final String json = ((rawBytes == null || rawBytes.length <= 0) ? (null) : (new String(rawBytes)));
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				final JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
				// A missing or empty items array leaves data null, so callers get null rather than
				// an empty list when there are no entries.
				final int length = ((jsonArray == null) ? (0) : (jsonArray.length()));
				if (length > 0) {
					data = new ArrayList<FeedEntry>(length);
					
					for (int i = 0; i < length; ++i) {
						// getJSONObject throws if an element is not an object. Elements for which
						// FeedEntry.parse returns null are skipped, so the list can be shorter
						// than the array.
						FeedEntry item = FeedEntry.parse(jsonArray.getJSONObject(i));
						if (item != null) {
							data.add(item);
						}
					}
				}
			}
		}
		
		// Every status is wrapped together with the raw response so the caller can read the code;
		// data is set only for 200.
		return new HttpResponse<List<FeedEntry>>(raw, data);
	}
}
