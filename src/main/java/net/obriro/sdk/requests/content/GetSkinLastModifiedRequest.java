package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.oauth.AuthenticatedHeadRequest;
import net.obriro.sdk.requests.params.GetSkinParams;

/**
 * Retrieve only the last modified date/time of the skin with the ID built into this request instance.
 */
public final class GetSkinLastModifiedRequest extends AuthenticatedHeadRequest<String> {
	/**
	 * The relative path to this request  (format string).
	 */
	private static final String REQUREST_PATH = "/app-skins/%1$s";
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param params
	 *            The parameters for this request.
	 */
	public GetSkinLastModifiedRequest(final ApiManager apiManager, final GetSkinParams params) {
		// Same path as GetSkinRequest; the HEAD request fetches only headers, not the skin body.
		super(apiManager, String.format(REQUREST_PATH, params.getId()));
	}
	
	@Override
	protected final HttpResponse<String> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		String result = null;
		
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
				// The raw header string is returned unparsed; it is null if the header is absent
				// or the status is not 200.
				result = (String) httpRawResponse.getHeaders().get("Last-Modified");
		}
		
		return new HttpResponse<String>(httpRawResponse, result);
	}
	
}
