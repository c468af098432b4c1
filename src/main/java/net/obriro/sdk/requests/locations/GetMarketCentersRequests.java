/*
 * Downloads the market center list with an authenticated GET on /market-centers and turns each
 * object in the reply's items array into a MarketCenter. The returned HttpResponse always wraps
 * the raw reply. Its data is null unless the status is 200 and the body holds a non-empty items
 * array.
 */
package net.obriro.sdk.requests.locations;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.MarketCenter;
import net.obriro.sdk.requests.oauth.AuthenticatedGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetMarketCentersRequests extends AuthenticatedGetRequest<List<MarketCenter>> {

	//******************************************************************************************************
	// Constants

	private static final String REQUEST_PATH = "/market-centers";

	/*
	 * Returned JSON keys
	 */
	private static final String JSON_KEY_ITEMS = "items";

	//******************************************************************************************************
	// Public Methods

	/**
	 * 
	 * @param manager
	 */
	public GetMarketCentersRequests(ApiManager manager) {
		super(manager, REQUEST_PATH);
	}

	//******************************************************************************************************
	// Overridden Methods

	@Override
	protected final HttpResponse<List<MarketCenter>> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
		List<MarketCenter> marketsList = null;

		if (rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawData = rawResponse.getData();
			// An empty body skips parsing. A non-empty body that is not a JSON object makes the
			// JSONObject constructor throw, and the exception leaves through the method's throws
			// Throwable.
			final String dataString = (rawData == null || rawData.length <= 0) ? null : new String(rawData);
			final JSONObject jsonObject = (dataString == null) ? null : new JSONObject(dataString);

			if (jsonObject != null) {
				final JSONArray marketsJsonArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
				final int marketsCount = (marketsJsonArray != null) ? marketsJsonArray.length() : 0;

				// An items array of length zero yields null, not an empty list, so null covers
				// both a failed request and an empty result.
				if (marketsCount > 0) {
					marketsList = new ArrayList<MarketCenter>(marketsCount);

					for (int i = 0; i < marketsCount; ++i) {
						// Elements are read in array order, so the list keeps the server's order;
						// a non-object element throws and no partial list is returned.
						final JSONObject locationJsonObject = marketsJsonArray.getJSONObject(i);

						marketsList.add(new MarketCenter(locationJsonObject));
					}
				}
			}
		}

		return new HttpResponse<List<MarketCenter>>(rawResponse, marketsList);
	}

}
