/*
 * Fetches the customizable strings for the calling app with an authenticated GET, sending the
 * platform and client version taken from the ApiManager as parameters. A 200 reply's JSON body is
 * turned into an array of LocalizedString built from its messages array; any other status, or a
 * missing body or array, leaves the result null.
 */
package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.LocalizedString;
import net.obriro.sdk.requests.oauth.AuthenticatedGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieve all customizable strings that correspond to the requesting app.
 */
public final class GetLocalizedStringsRequest extends AuthenticatedGetRequest<LocalizedString[]> {
	/**
	 * The relative path to this request.
	 */
	private static final String REQUEST_PATH = "/localization";
	/******************************************/
	/* Constants - JSON Keys                  */
	/******************************************/
	private static final String JSON_KEY_MESSAGES = "messages";
	/******************************************/
	/* Constants - Parameters                 */
	/******************************************/
	private static final String PARAMETER_PLATFORM = "platform";
	private static final String PARAMETER_OBRIRO_VERSION = "obriro_version";
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 */
	public GetLocalizedStringsRequest(final ApiManager apiManager) {
		super(apiManager, REQUEST_PATH);
	}
	
	@Override
	public final HttpParameter[] getParameters() {
		final ApiManager apiManager = getManager();
		// Both values are read from the manager on each call, so they reflect its current OS name
		// and client version.
		final HttpParameter[] result = {
				new HttpUTF8EncodedParameter(PARAMETER_PLATFORM, apiManager.getOsName()),
				new HttpUTF8EncodedParameter(PARAMETER_OBRIRO_VERSION, apiManager.getClientVersion())
		};
		return result;
	}
	
	@Override
	protected HttpResponse<LocalizedString[]> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		LocalizedString[] result = null;
		
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			// Unlike the skin request, a zero-length body is not filtered out here and is passed
			// on to the JSONObject constructor.
			final String jsonString = (data != null) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				final JSONArray messages = json.optJSONArray(JSON_KEY_MESSAGES);
				final int messagesCount = (messages != null) ? messages.length() : 0;
				// A missing or empty array gives a null result rather than a zero-length array,
				// e.g. "messages": [] yields null.
				if (messagesCount > 0) {
					result = new LocalizedString[messagesCount];
					for (int i = 0; i < messagesCount; i++) {
						// getJSONObject throws if an element is not an object, so one bad entry
						// fails the whole response.
						result[i] = new LocalizedString(messages.getJSONObject(i));
					}
				}
			}
		}
		
		return new HttpResponse<LocalizedString[]>(httpRawResponse, result);
	}
	
	@Override
	public final int getRetriesCount() {
		// The largest int is returned as the retry count, the same value the HEAD request to this
		// path uses.
		return Integer.MAX_VALUE;
	}
	
}
