/*
 * Fetches all map labels with an authenticated GET to a fixed path and parses the items array of a
 * 200 body into MapLabel objects. Any other status, or a body without items, gives a response
 * whose array is null.
 */
package net.obriro.sdk.requests.map;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.MapLabel;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetMapLabelsRequest extends UserGetRequest<MapLabel[]> {

    private static final String REQUEST_PATH = "/map-labels";
    private static final String JSON_KEY_ITEMS = "items";

    /**
     * Constructor.
     *
     * @param manager
     *            The ApiManager to use when executing this request.
     */
    public GetMapLabelsRequest(ApiManager manager) {
        super(manager, REQUEST_PATH);
    }

    @Override
    protected HttpResponse<MapLabel[]> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // Stays null unless a 200 body holds a non-empty items array, so callers see null rather
        // than a zero-length array.
        MapLabel[] items = null;
        String resultStr = null;
        JSONObject resultDict = null;

        switch (rawResponse.getCode()) {
        case 200:
            byte[] data = rawResponse.getData();
            // Only a null body is skipped here; a zero-length one still goes on to JSON parsing.
            if (data != null) {
                resultStr = new String(data);
            }
            if (resultStr != null) {
                resultDict = new JSONObject(resultStr);
            }
            if (resultDict != null) {
                JSONArray arr = resultDict.optJSONArray(JSON_KEY_ITEMS);
                int count = arr != null ? arr.length() : 0;
                if (count > 0) {
                    // The array is sized from the JSON array so each index matches its source
                    // element. A non-object element makes getJSONObject throw.
                    items = new MapLabel[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = new MapLabel(arr.getJSONObject(i));
                    }
                }
            }
            break;
        }

        return new HttpResponse<MapLabel[]>(rawResponse, items);
    }
}
