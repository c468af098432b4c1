/*
 * Fetches the configuration list with an authenticated GET and parses the "config" array of a 200
 * body into Configuration objects. It also reports the largest int as its retry count.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Configuration;
import net.obriro.sdk.requests.oauth.AuthenticatedGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetConfigRequest extends AuthenticatedGetRequest<Configuration[]> {

    private static final String REQUEST_PATH = "/config";

    private static final String JSON_KEY_CONFIG = "config";

    public GetConfigRequest(ApiManager manager) {
        super(manager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<Configuration[]> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        Configuration[] config = null;
        switch (rawResponse.getCode()) {
            case 200: {
                String responseBody = null;
                byte[] responseData = rawResponse.getData();
                if (responseData != null) {
                    responseBody = new String(responseData);
                }
                JSONObject jsonObject = null;
                if (responseBody != null) {
                    jsonObject = new JSONObject(responseBody);
                }
                if (jsonObject != null) {
                    JSONArray jsonArray = jsonObject.optJSONArray(JSON_KEY_CONFIG);
                    // A missing or non-array "config" value counts as length 0.
                    int len = jsonArray != null ? jsonArray.length() : 0;
                    // An empty array leaves config null rather than a zero-length array, so null
                    // means either no entries or a non-200 answer.
                    if (len > 0) {
                        config = new Configuration[len];
                        for (int i = 0; i < len; i++) {
                            // Each element must be a JSON object. getJSONObject throws otherwise
                            // and aborts the parse.
                            config[i] = new Configuration(jsonArray.getJSONObject(i));
                        }
                    }
                }
                break;
            }
        }
        return new HttpResponse<>(rawResponse, config);
    }

    @Override
    public final int getRetriesCount() {
        // Returns Integer.MAX_VALUE as the retry count handed to the HTTP layer.
        return Integer.MAX_VALUE;
    }

}
