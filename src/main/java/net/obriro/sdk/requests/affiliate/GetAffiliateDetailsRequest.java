/*
 * Looks up one affiliate by its code. getParameters sends the affiliate_code value taken from the
 * params object. A 200 reply is read as a JSON object whose items array holds the matches, and
 * only its first element becomes the Affiliate. A non-200 status, a null body, or a missing or
 * empty items array leaves the Affiliate null.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.requests.params.GetAffiliateDetailsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetAffiliateDetailsRequest extends UserGetRequest<Affiliate> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/affiliates";

    // Parameters
    private static final String PARAM_AFFILIATE_CODE = "affiliate_code";

    // JSON keys
    private static final String JSON_KEY_ITEMS = "items";

    // Child objects
    private final GetAffiliateDetailsParams mParams;

    // ==== construction ====
    public GetAffiliateDetailsRequest(ApiManager apiManager, GetAffiliateDetailsParams params) {
        super(apiManager, REQUEST_PATH);
        // mParams is not dereferenced here, so a null params object surfaces as a
        // NullPointerException only when getParameters builds the parameter list.
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        HttpParameter[] parameters =
                {
                        new HttpUTF8EncodedParameter(PARAM_AFFILIATE_CODE, mParams.getAffiliateCode())
                };

        return parameters;
    }

    @Override
    protected final HttpResponse<Affiliate> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        Affiliate affiliate = null;

        int code = rawResponse.getCode();
        if (code == 200) {
            byte[] data = rawResponse.getData();

            String jsonString = null;
            // Only null is screened here; a zero-length body becomes an empty string, which
            // org.json rejects with a JSONException that propagates through the throws clause.
            if (data != null) {
                jsonString = new String(data);
            }

            JSONObject json = null;

            if (jsonString != null) {
                json = new JSONObject(jsonString);
            }

            if (json != null) {
                JSONArray items = json.optJSONArray(JSON_KEY_ITEMS);
                JSONObject affiliateData = null;

                // For a body like {"items":[{...},{...}]}, only index 0 is used and later items
                // are dropped; getJSONObject(0) throws if that first element is not a JSON object.
                if ((items != null) && (items.length() > 0)) {
                    affiliateData = items.getJSONObject(0);
                }

                if (affiliateData != null) {
                    affiliate = new Affiliate(affiliateData);
                }
            }
        }

        return new HttpResponse<Affiliate>(rawResponse, affiliate);
    }
}
