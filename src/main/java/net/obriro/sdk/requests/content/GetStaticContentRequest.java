package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.StaticContent;
import net.obriro.sdk.requests.params.GetStaticContentParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Retrieve the content associated with the content type built into this request.
 */
public final class GetStaticContentRequest extends UserGetRequest<StaticContent> {
	/**
	 * The relative path to this request (format string).
	 */
	private static final String REQUEST_PATH = "/static-content/%1$s";
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param params
	 *            The parameters for this request, holding the content type.
	 */
	public GetStaticContentRequest(final ApiManager apiManager, final GetStaticContentParams params) {
		// The path uses the type's value field, not its enum name, e.g. a type with value "terms"
		// gives "/static-content/terms".
		super(apiManager, String.format(REQUEST_PATH, params.getType().value));
	}
	
	@Override
	protected final HttpResponse<StaticContent> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		StaticContent result = null;
		
		// Any status other than 200 leaves the result null; an empty or malformed body makes
		// JSONObject throw.
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			final String jsonString = (data != null) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				result = new StaticContent(json);
			}
		}
		
		return new HttpResponse<StaticContent>(httpRawResponse, result);
	}
	
}
