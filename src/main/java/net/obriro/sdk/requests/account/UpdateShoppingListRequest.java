/*
 * Sends the shopping-list parameters as a UTF-8 JSON body in a PUT and, on a 200 reply, pulls the
 * list id string out of the returned JSON object as the typed result.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.UpdateShoppingListParams;
import net.obriro.sdk.requests.user.UserPutRequest;

import org.json.JSONObject;

/**
 * The String result is the list id from the reply, or null when none could be read.
 */
public final class UpdateShoppingListRequest extends UserPutRequest<String> {
    
    private static final String REQUEST_PATH = "/shopping-lists";
    
    private static final String JSON_KEY_LIST_ID = "list_id";
    
    private final UpdateShoppingListParams mParams;
    
    public UpdateShoppingListRequest(final ApiManager pManager, final UpdateShoppingListParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    @Override
    public final byte[] getData() {
        final JSONObject jsonObject = mParams.toJSONObject();
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<String> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        // The result stays null for any non-200 status, an empty or missing body, or a reply
        // without list_id.
        String result = null;
        if(pResponse.getCode() == HttpURLConnection.HTTP_OK) {
            
            final byte[] data = pResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            // optString with a null fallback returns null rather than an empty string when the key
            // is missing; a numeric value such as 42 comes back as "42". A non-JSON body throws
            // before this point.
            result = json != null ? json.optString(JSON_KEY_LIST_ID, null) : null;
        }
        return new HttpResponse<String>(pResponse, result);
    }
}
