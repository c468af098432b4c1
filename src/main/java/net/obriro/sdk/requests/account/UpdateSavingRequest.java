/*
 * Posts the saving parameters as a UTF-8 JSON body to the savings path. The reply carries no
 * payload: the handler wraps the raw response whatever its status and never reads the body, so
 * callers must check the status code themselves.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.UpdateSavingParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class UpdateSavingRequest extends UserPostRequest<Void> {
    
    private static final String REQUEST_PATH = "/users/savings";
    
    private final UpdateSavingParams mParams;

    public UpdateSavingRequest(final ApiManager pManager, final UpdateSavingParams pParams) {
    	super(pManager, REQUEST_PATH);
    	mParams = pParams;
    }

    @Override
    public final byte[] getData() {
    	// toJSONObject runs on every getData call, so the body reflects the params as they are at
    	// send time.
    	final JSONObject jsonObject = mParams.toJSONObject();
        try {
        	return jsonObject.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        return new HttpResponse<Void>(pResponse);
    }
}
