/*
 * Saves promoter details with an authenticated POST whose body is the params object serialized as
 * UTF-8 JSON. The reply body is never parsed, and the Void response wraps only the raw reply. The
 * class is not final, but getData and the response handler are.
 */
package net.obriro.sdk.requests.affiliate;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.SetPromoterDetailsParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public class SetPromoterDetailsRequest extends UserPostRequest<Void> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/promote-affiliate";

    // Child objects
    private final SetPromoterDetailsParams mParams;

    // ==== construction ====
    public SetPromoterDetailsRequest(ApiManager apiManager, SetPromoterDetailsParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final byte[] getData() {
        // Serialization happens each time getData is called, so the body reflects the params
        // object at send time rather than at construction.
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
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // Every status, including error codes, produces the same raw-only response; nothing here
        // tells success apart from failure.
        return new HttpResponse<Void>(rawResponse);
    }
}
