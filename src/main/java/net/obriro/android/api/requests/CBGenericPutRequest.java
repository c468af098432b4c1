/*
 * Adapts the user put base request to any API path, with parameters and a byte body fixed at
 * construction, and hands back the raw response wrapped in an HttpResponse without parsing it.
 */
package net.obriro.android.api.requests;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserPutRequest;

public class CBGenericPutRequest extends UserPutRequest
{
	private final HttpParameter[] mParameters;
	/**
	 * The body array is stored and returned by reference, and null passes through unchanged to the
	 * base class.
	 */
	private final byte[] mData;
	
	public CBGenericPutRequest(ApiManager apiManager, String apiPath, HttpParameter[] parameters, byte[] data)
	{
		super(apiManager, apiPath);
		mParameters = parameters;
		mData = data;
	}

	@Override
	public HttpParameter[] getParameters()
	{
		return mParameters;
	}

	@Override
	public byte[] getData()
	{
		return mData;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected HttpResponse handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
	{
		// The raw response is only wrapped, so callers must decode the body; the warning is
		// suppressed because HttpResponse is raw here.
		return new HttpResponse(rawResponse);
	}
}
