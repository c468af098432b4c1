/*
 * Claims an affiliate trial for the current user with an authenticated POST that sends no body of
 * its own. A 200 reply carrying a JSON object becomes a ClaimAffiliateTrialResult. Any other
 * status, or an absent or empty body, gives a response whose result is null.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ClaimAffiliateTrialResult;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public class ClaimAffiliateTrialRequest extends UserPostRequest<ClaimAffiliateTrialResult> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/users/affiliate-trial";

    // ==== construction ====
    public ClaimAffiliateTrialRequest(ApiManager apiManager) {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<ClaimAffiliateTrialResult> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        ClaimAffiliateTrialResult result = null;

        int code = rawResponse.getCode();
        if (code == 200) {
            byte[] data = rawResponse.getData();

            String jsonString = null;
            // A null body and a zero-length body are both skipped, so result stays null instead of
            // an empty string reaching the JSONObject constructor; a non-empty body that is not
            // valid JSON still throws out of this method.
            if ((data != null) && (data.length > 0)) {
                jsonString = new String(data);
            }

            JSONObject json = null;

            if (jsonString != null) {
                json = new JSONObject(jsonString);
            }

            if (json != null) {
                result = new ClaimAffiliateTrialResult(json);
            }
        }

        return new HttpResponse<ClaimAffiliateTrialResult>(rawResponse, result);
    }
}
