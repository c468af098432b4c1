/*
 * Fetches the feed for one location with an authenticated GET, putting the location id into the
 * path. This class adds no query parameters of its own. The reply's items array becomes a list of
 * FeedEntry, and data is null when the status is not 200 or there are no items.
 */
package net.obriro.sdk.requests.feed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.requests.params.GetLocationFeedParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetLocationFeedRequest extends UserGetRequest<List<FeedEntry>> {

	/** /locations/%1$s/feed */
	private static final String REQUEST_PATH = "/locations/%1$s/feed";

	/** The JSON response object key: items */
	private static final String JSON_KEY_ITEMS = "items";
	
	private final GetLocationFeedParams mParams;
	
	public GetLocationFeedRequest(final ApiManager api, final GetLocationFeedParams params) {
		// The id fills %1$s, so an id of 42 yields /locations/42/feed. The id is read at
		// construction, so null params throw a NullPointerException here.
		super(api, String.format(REQUEST_PATH, params.getLocationId()));
		
		mParams = params;
	}

	@Override
	protected final HttpResponse<List<FeedEntry>> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		List<FeedEntry> data = null;
		
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			byte[] rawBytes = raw.getData();
			
			// The body is decoded with the platform default charset. A body that is not a JSON
			// object throws a JSONException from new JSONObject.
			final String json = ((rawBytes == null) ? (null) : (new String(rawBytes)));
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				final JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
				final int length = ((jsonArray == null) ? (0) : (jsonArray.length()));
				if (length > 0) {
					data = new ArrayList<FeedEntry>(length);
					
					for (int i = 0; i < length; ++i) {
						// Elements that FeedEntry.parse rejects with null are left out, so the
						// list may be shorter than the items array.
						FeedEntry item = FeedEntry.parse(jsonArray.getJSONObject(i));
						if (item != null) {
							data.add(item);
						}
					}
				}
			}
		}
		
		return new HttpResponse<List<FeedEntry>>(raw, data);
	}
}
