package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.GetBrandedContentParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Retrieve the URL associated with the branded content ID built into this request instance.
 */
public final class GetBrandedContentRequest extends UserGetRequest<String> {
	/**
	 * The relative path to this request (format string).
	 */
	private static final String REQUEST_PATH = "/branded-content/%1$s";
	/******************************************/
	/* Constants - JSON Keys                  */
	/******************************************/
	private static final String JSON_KEY_URL = "url";
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param params
	 *            The parameters for this request.
	 */
	public GetBrandedContentRequest(final ApiManager apiManager, final GetBrandedContentParams params) {
		// The ID becomes one path segment, e.g. ID "abc" gives "/branded-content/abc".
		super(apiManager, String.format(REQUEST_PATH, params.getBrandedContentId()));
	}
	
	@Override
	protected final HttpResponse<String> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		String result = null;
		
		// Any status other than 200 leaves the result null.
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			final String jsonString = (data != null) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				// The null fallback means a body without a "url" key yields null rather than an
				// empty string. An empty or malformed body makes JSONObject throw instead.
				result = json.optString(JSON_KEY_URL, null);
			}
		}
		
		return new HttpResponse<String>(httpRawResponse, result);
	}
	
}
