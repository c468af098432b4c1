/*
 * Fetches markets through UserGetRequest on /markets and converts the reply's markets array into a
 * Market array of the same length and order.
 */
package net.obriro.sdk.requests.locations;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Market;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetMarketsRequest extends UserGetRequest<Market[]> {

	//******************************************************************************************************
	// Constants

	private static final String REQUEST_PATH = "/markets";

	/*
	 * Returned JSON keys
	 */
	private static final String JSON_KEY_MARKETS = "markets";

	//******************************************************************************************************
	// Public Methods

	/**
	 * 
	 * @param manager
	 */
	public GetMarketsRequest(ApiManager manager) {
		super(manager, REQUEST_PATH);
	}

	//******************************************************************************************************
	// Overridden Methods

	@Override
	protected final HttpResponse<Market[]> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
		Market[] marketsArray = null;

		// Only a 200 reply is parsed. Otherwise, or when the body is empty or lacks a non-empty
		// markets array, the wrapped data stays null.
		if (rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawData = rawResponse.getData();
			final String dataString = (rawData == null || rawData.length <= 0) ? null : new String(rawData);
			final JSONObject jsonObject = (dataString == null) ? null : new JSONObject(dataString);

			if (jsonObject != null) {
				final JSONArray marketsJsonArray = jsonObject.optJSONArray(JSON_KEY_MARKETS);
				final int marketsCount = (marketsJsonArray != null) ? marketsJsonArray.length() : 0;

				// For example, a markets array of three objects yields Market[3], with index i
				// built from element i; an empty array leaves marketsArray null instead of a
				// zero-length array.
				if (marketsCount > 0) {
					marketsArray = new Market[marketsCount];

					for (int i = 0; i < marketsCount; ++i) {
						final JSONObject marketJsonObject = marketsJsonArray.getJSONObject(i);

						marketsArray[i] = new Market(marketJsonObject);
					}
				}
			}
		}

		// The raw reply travels with the parsed array, so the status and headers stay available to
		// the caller even when the data is null.
		return new HttpResponse<Market[]>(rawResponse, marketsArray);
	}

}
