/*
 * Probes the API root path with a GET and reports whether the server answered with status 200. It
 * uses the same no-store header handling and fixed 3000 timeouts as the status request, but it
 * reads no body.
 */
package net.obriro.sdk.requests.api;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpGetRequest;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;

public final class HealthCheckRequest extends HttpGetRequest<Boolean>
{
    private static final String REQUEST_PATH = "/";
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;

    public HealthCheckRequest(ApiManager apiManager)
    {
        // REQUEST_PATH is appended directly, so a host that already ends in a slash would produce
        // a doubled slash.
        super(apiManager.getHost() + REQUEST_PATH);
    }

    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = super.getHeaders();
        if (headers == null)
        {
            headers = new HashMap<String, String>();
        }
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    @Override
    protected final HttpResponse<Boolean> handleRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        // Any other code, including redirects and 204, yields false, so the payload is never null.
        final boolean result = (rawResponse.getCode() == 200);
        return new HttpResponse<Boolean>(rawResponse, result);
    }

    @Override
    public int getConnectionTimeout()
    {
        return CONNECTION_TIMEOUT;
    }

    @Override
    public int getReadTimeout()
    {
        return READ_TIMEOUT;
    }
}
