package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.AdvertisementArticle;
import net.obriro.sdk.requests.params.GetAdvertisementArticleParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Retrieve the advertisement article with the ID built into this request instance.
 */
public final class GetAdvertisementArticleRequest extends UserGetRequest<AdvertisementArticle> {
	/**
	 * The relative path to this request (format string).
	 */
	private static final String REQUEST_PATH = "/ad-articles/%1$s";
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param params
	 *            The parameters for this request.
	 */
	public GetAdvertisementArticleRequest(final ApiManager apiManager, final GetAdvertisementArticleParams params) {
		// The ID becomes one path segment, e.g. ID 42 gives "/ad-articles/42"; it is inserted as
		// given, with no URL encoding here.
		super(apiManager, String.format(REQUEST_PATH, params.getId()));
	}
	
	@Override
	protected final HttpResponse<AdvertisementArticle> handleAuthenticatedRawResponse(
			final HttpRawResponse httpRawResponse) throws Throwable {
		AdvertisementArticle result = null;
		
		// Any status other than 200, even another 2xx code, leaves the result null while the raw
		// response still carries the code.
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			final String jsonString = (data != null) ? new String(data) : null;
			// A null body gives a null result, but an empty or malformed body makes JSONObject
			// throw out of this method.
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				result = new AdvertisementArticle(json);
			}
		}
		
		return new HttpResponse<AdvertisementArticle>(httpRawResponse, result);
	}
	
}
