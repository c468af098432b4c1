/*
 * Fetches the feed with an authenticated GET to /feed, passing the sorting score offset from the
 * params as the offset parameter. The JSON reply's items array is parsed into FeedEntry objects,
 * and any element that does not parse is dropped. Data stays null for any status other than 200
 * and for an absent or empty items array.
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
import net.obriro.sdk.requests.params.GetFeedParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetFeedRequest extends UserGetRequest<List<FeedEntry>> {

	/** /feed */
	private static final String REQUEST_PATH = "/feed";

	/** The Request Parameter Key: offset */
	private static final String PARAM_OFFSET = "offset";
	
	/** The JSON Response Object Key: items */
	private static final String JSON_KEY_ITEMS = "items";

	private final GetFeedParams mParams;
	
	public GetFeedRequest(final ApiManager api, final GetFeedParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}
	
	@Override
	public final HttpParameter[] getParameters() {
		// Only the offset is sent; unlike the featured-entries request, no count goes with it.
		HttpParameter[] parameters = {
			// offset
			new HttpUTF8EncodedParameter(PARAM_OFFSET, mParams.getSortingScoreOffset()) };
		
		return parameters;
	}

	@Override
	protected final HttpResponse<List<FeedEntry>> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		List<FeedEntry> data = null;
		
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			byte[] rawBytes = raw.getData();
			
			// The body is decoded with the platform default charset and must be a JSON object. Any
			// other text makes new JSONObject throw a JSONException out of this method.
			final String json = ((rawBytes == null) ? (null) : (new String(rawBytes)));
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				final JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
				// An absent items array and an empty one both leave data null.
				final int length = ((jsonArray == null) ? (0) : (jsonArray.length()));
				if (length > 0) {
					data = new ArrayList<FeedEntry>(length);
					
					for (int i = 0; i < length; ++i) {
						// A null result from FeedEntry.parse is skipped, so the list holds only
						// entries that parsed.
						FeedEntry item = FeedEntry.parse(jsonArray.getJSONObject(i));
						if (item != null) {
							data.add(item);
						}
					}
				}
			}
		}
		
		// The raw response is kept with the data so callers can tell a failed status from an empty
		// feed.
		return new HttpResponse<List<FeedEntry>>(raw, data);
	}
}
