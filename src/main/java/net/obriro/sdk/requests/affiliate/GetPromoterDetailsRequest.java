/*
 * Looks up one promoter, identified by an affiliate code together with a promoter code taken from
 * the params object. A 200 reply is read as a JSON object whose items array holds the matches, and
 * its first element becomes the Promoter. A non-200 status, a null body, or a missing or empty
 * items array yields a null Promoter.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.requests.params.GetPromoterDetailsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetPromoterDetailsRequest extends UserGetRequest<Promoter> {
	// ==== members ====
	// Constants
	private static final String REQUEST_PATH = "/affiliate-promoters";

	// Parameters
	private static final String PARAM_AFFILIATE_CODE = "affiliate_code";
	/**
	 * Sent alongside affiliate_code; both values come from the same params object.
	 */
	private static final String PARAM_PROMOTER_CODE = "promoter_code";

	// JSON keys
	private static final String JSON_KEY_ITEMS = "items";

	// Child objects
	private final GetPromoterDetailsParams mParams;

    // ==== construction ====
    public GetPromoterDetailsRequest(ApiManager apiManager, GetPromoterDetailsParams params) {
        super(apiManager, REQUEST_PATH);
        // mParams is read only in getParameters, so a null params object fails there, not at
        // construction.
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Both codes go into every request, in this fixed order, whatever values the params object
        // returns for them.
        HttpParameter[] parameters =
                {
                        new HttpUTF8EncodedParameter(PARAM_AFFILIATE_CODE, mParams.getAffiliateCode()),
						new HttpUTF8EncodedParameter(PARAM_PROMOTER_CODE, mParams.getPromoterCode())
                };

        return parameters;
    }

    @Override
    protected final HttpResponse<Promoter> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
		Promoter promoter = null;

        int code = rawResponse.getCode();
        if (code == 200) {
            byte[] data = rawResponse.getData();

            String jsonString = null;
            // A zero-length body passes this check and becomes an empty string, which the
            // JSONObject constructor rejects by throwing.
            if (data != null) {
                jsonString = new String(data);
            }

            JSONObject json = null;

            if (jsonString != null) {
                json = new JSONObject(jsonString);
            }

            if (json != null) {
                JSONArray items = json.optJSONArray(JSON_KEY_ITEMS);
                JSONObject promoterData = null;

                // Only the first entry is turned into a Promoter; for {"items":[{...},{...}]} the
                // second is ignored, and a non-object first entry makes getJSONObject throw.
                if ((items != null) && (items.length() > 0)) {
                    promoterData = items.getJSONObject(0);
                }

                if (promoterData != null) {
					promoter = new Promoter(promoterData);
                }
            }
        }

        return new HttpResponse<Promoter>(rawResponse, promoter);
    }
}
