package net.obriro.sdk.requests.content;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.oauth.AuthenticatedHeadRequest;

/**
 * Retrieve only the last-modified headers of a list of customizable strings
 * that correspond to the requesting app.
 */
public final class GetLocalizedStringsLastModifiedRequest extends AuthenticatedHeadRequest<String> {
	/**
	 * The relative path to this request.
	 */
	private static final String REQUEST_PATH = "/localization";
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
	public GetLocalizedStringsLastModifiedRequest(final ApiManager apiManager) {
		super(apiManager, REQUEST_PATH);
	}
	
	@Override
	public final HttpParameter[] getParameters() {
		final ApiManager apiManager = getManager();
		// Same path and same platform and version parameters as GetLocalizedStringsRequest, so
		// this HEAD request describes the resource that request downloads.
		final HttpParameter[] result = {
				new HttpUTF8EncodedParameter(PARAMETER_PLATFORM, apiManager.getOsName()),
				new HttpUTF8EncodedParameter(PARAMETER_OBRIRO_VERSION, apiManager.getClientVersion())
		};
		return result;
	}
	
	@Override
	protected final HttpResponse<String> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse)
			throws Throwable {
		String result = null;
		
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			// The header value is returned unparsed and is null when absent or when the status is
			// not 200. The lookup uses this exact key spelling, and the cast assumes header values
			// are stored as strings.
			result = (String) httpRawResponse.getHeaders().get("Last-Modified");
		}
		
		return new HttpResponse<String>(httpRawResponse, result);
	}
	
	@Override
	public final int getRetriesCount() {
		// Integer.MAX_VALUE means the request is retried with no practical limit.
		return Integer.MAX_VALUE;
	}
	
}
