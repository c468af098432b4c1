/*
 * Sends an authenticated HEAD request to /market-centers, the same path GetMarketCentersRequests
 * fetches with GET, and returns only the Last-Modified header of the reply.
 */
package net.obriro.sdk.requests.locations;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.oauth.AuthenticatedHeadRequest;

public final class GetMarketCentersLastModifiedRequest extends AuthenticatedHeadRequest<String> {

	//******************************************************************************************************
	// Constants

	private static final String REQUEST_PATH = "/market-centers";

	//******************************************************************************************************
	// Public Methods

	/**
	 * 
	 * @param manager
	 */
	public GetMarketCentersLastModifiedRequest(ApiManager manager) {
		super(manager, REQUEST_PATH);
	}

	//******************************************************************************************************
	// Overridden Methods

	@Override
	protected HttpResponse<String> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
		String result = null;

		if (rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			// The header text is passed through unparsed; a status other than 200, or a reply
			// without this header, leaves the result null.
			result = rawResponse.getHeaders().get("Last-Modified");
		}

		return new HttpResponse<String>(rawResponse, result);
	}

}
