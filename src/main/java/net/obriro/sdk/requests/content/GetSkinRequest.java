package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.SkinData;
import net.obriro.sdk.requests.oauth.AuthenticatedGetRequest;
import net.obriro.sdk.requests.params.GetSkinParams;

import org.json.JSONObject;

/**
 * Retrieve all data associated with the skin ID built into this request instance.
 */
public final class GetSkinRequest extends AuthenticatedGetRequest<SkinData> {
	/**
	 * The relative path to this request (format string).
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
	public GetSkinRequest(final ApiManager apiManager, final GetSkinParams params) {
		// Same path as GetSkinLastModifiedRequest; this GET fetches the full skin body.
		super(apiManager, String.format(REQUREST_PATH, params.getId()));
	}
	
	@Override
	protected final HttpResponse<SkinData> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		SkinData result = null;
		
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			// Unlike the other content requests, an empty body counts as no data and gives a null
			// result instead of making JSONObject throw.
			final String jsonString = (data != null && data.length > 0) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				result = new SkinData(json);
			}
		}
		
		return new HttpResponse<SkinData>(httpRawResponse, result);
	}
	
}
