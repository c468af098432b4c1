/*
 * Sets the current user's affiliate with an authenticated POST. getData serializes the params
 * object to UTF-8 JSON as the body. A 200 reply with a non-empty JSON body is parsed into an
 * UpdateAffiliateResult. Any other status, or a missing or empty body, gives a null result.
 */
package net.obriro.sdk.requests.affiliate;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.requests.params.UpdateUserAffiliateParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class UpdateUserAffiliateRequest extends UserPostRequest<UpdateAffiliateResult> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/users/affiliate";

    // Child objects
    private final UpdateUserAffiliateParams mParams;

    // ==== construction ====
    public UpdateUserAffiliateRequest(ApiManager apiManager, UpdateUserAffiliateParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final byte[] getData() {
        // mParams is dereferenced here, so a null params object throws only once the body is
        // requested.
        JSONObject jsonBody = mParams.toJSONObject();

        try {
            return jsonBody.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 should be supported on Android...
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<UpdateAffiliateResult> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        UpdateAffiliateResult result = null;

        int code = rawResponse.getCode();
        if (code == 200) {
            byte[] data = rawResponse.getData();

            String jsonString = null;
            // Both null and zero-length bodies are skipped, which keeps an empty 200 reply from
            // reaching the JSONObject constructor and throwing; the result then stays null.
            if (data != null && data.length > 0) {
                jsonString = new String(data);
            }

            JSONObject json = null;

            if (jsonString != null) {
                json = new JSONObject(jsonString);
            }

            if (json != null) {
                // The whole top-level object is passed to UpdateAffiliateResult; a body that is
                // not a JSON object throws on the line above instead.
                result = new UpdateAffiliateResult(json);
            }
        }

        return new HttpResponse<UpdateAffiliateResult>(rawResponse, result);
    }
}
