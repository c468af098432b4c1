/*
 * Fetches the API status document from the status host that ApiManager provides and turns a 200
 * reply into an ApiStatus. Headers from the base request get a no-store cache directive. Both
 * timeouts are fixed at 3000 here rather than taken from the base class.
 */
package net.obriro.sdk.requests.api;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpGetRequest;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ApiStatus;

import org.json.JSONObject;

public final class ApiStatusRequest extends HttpGetRequest<ApiStatus>
{
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;

    public ApiStatusRequest(ApiManager apiManager)
    {
        super(apiManager.getApiStatusHost());
    }

    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = super.getHeaders();
        // The base class may return null, so a fresh map is made before the directive is added.
        if (headers == null)
        {
            headers = new HashMap<String, String>();
        }
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    @Override
    protected final HttpResponse<ApiStatus> handleRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        ApiStatus status = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            // An empty or missing body leaves the status null; the bytes are decoded with the
            // platform default charset.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                status = new ApiStatus(jsonObject);
            }
        }
        // Any non-200 code still returns a response, with a null ApiStatus next to the raw
        // response.
        return new HttpResponse<ApiStatus>(rawResponse, status);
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
