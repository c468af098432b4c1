/*
 * Fetches the current user's promoter status with an authenticated GET that adds no parameters of
 * its own. A 200 reply's whole JSON object is handed to PromoterStatus. Any other status, or a
 * null body, yields a null status.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.PromoterStatus;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetPromoterStatusRequest extends UserGetRequest<PromoterStatus> {
	// ==== members ====
	// Constants
	private static final String REQUEST_PATH = "/affiliate/promotions";

	// ==== construction ====
    public GetPromoterStatusRequest(ApiManager apiManager) {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<PromoterStatus> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        PromoterStatus status = null;

        int code = rawResponse.getCode();
        if (code == 200) {
            byte[] data = rawResponse.getData();

            String jsonString = null;
            // Only null is screened; an empty body reaches the JSONObject constructor as an empty
            // string and throws out of this method.
            if (data != null) {
                jsonString = new String(data);
            }

            JSONObject json = null;

            if (jsonString != null) {
                json = new JSONObject(jsonString);
            }

            // Unlike the affiliate lookups, the top-level object itself is passed on rather than
            // an element of an items array.
            if (json != null) {
                status = new PromoterStatus(json);
            }
        }

        return new HttpResponse<PromoterStatus>(rawResponse, status);
    }
}
