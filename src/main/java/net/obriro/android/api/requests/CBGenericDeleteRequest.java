/*
 * Adapts the user delete base request to any API path and parameter list given at construction,
 * and hands back the raw response wrapped in an HttpResponse without parsing it.
 */
package net.obriro.android.api.requests;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserDeleteRequest;

public class CBGenericDeleteRequest extends UserDeleteRequest
{
	private final HttpParameter[] mParameters;
	
	public CBGenericDeleteRequest(ApiManager apiManager, String apiPath, HttpParameter[] parameters)
	{
		super(apiManager, apiPath);
		// The array is kept by reference, so changes the caller makes later show up in
		// getParameters.
		mParameters = parameters;
	}

	@Override
	public HttpParameter[] getParameters()
	{
		return mParameters;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected HttpResponse handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
	{
		// The raw response is only wrapped, so callers must read the body themselves; the warning
		// is suppressed because HttpResponse is used as a raw type.
		return new HttpResponse(rawResponse);
	}
}
