/*
 * Fetches the full-access load for a market with an authenticated GET to
 * /fullaccess-load/categories, sending only market_id. A 200 reply is parsed whole into one
 * FullAccessLoad; other statuses give null data alongside the raw response.
 */
package net.obriro.sdk.requests.fullaccess;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.FullAccessLoad;
import net.obriro.sdk.requests.params.GetFullAccessLoadParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetFullAccessLoadRequest extends UserGetRequest<FullAccessLoad> {

	/** /fullaccess-load/categories */
	private static final String REQUEST_PATH = "/fullaccess-load/categories";
	
	/** The parameter key: market_id */
	private static final String PARAM_MARKET_ID = "market_id";
	
	private final GetFullAccessLoadParams mParams;
	
	public GetFullAccessLoadRequest(final ApiManager api, final GetFullAccessLoadParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}

	@Override
	public HttpParameter[] getParameters() {
		// The market id is passed as given, and no paging is sent, unlike the per-category
		// request.
		final HttpParameter[] parameters = { new HttpUTF8EncodedParameter(PARAM_MARKET_ID, mParams.getMarketId()) };
		return parameters;
	}

	@Override
	protected HttpResponse<FullAccessLoad> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		FullAccessLoad data = null;
		
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] rawBytes = raw.getData();
			
			final String json = ((rawBytes == null) ? (null) : (new String(rawBytes)));
			// The whole reply object goes to FullAccessLoad. A null body leaves data null, and a
			// body that is not a JSON object throws a JSONException from this method.
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				data = new FullAccessLoad(jsonObject);
			}
		}
		
		return new HttpResponse<FullAccessLoad>(raw, data);
	}
}
