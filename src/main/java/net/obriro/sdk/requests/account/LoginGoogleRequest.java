/*
 * Posts the Google login params as JSON, adding the device ID from the ApiManager, and builds a
 * UserSession from a 200 reply. getData supplies the request body and
 * handleAuthenticatedRawResponse interprets the answer. Any other status or an empty body leaves
 * the session null.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedPostRequest;
import net.obriro.sdk.requests.params.LoginGoogleParams;

import org.json.JSONObject;

public final class LoginGoogleRequest extends AuthenticatedPostRequest<UserSession> {

    private static final String REQUEST_PATH = "/users/auth/google";
    private static final String JSON_KEY_DEVICE_ID = "device_id";

    private final LoginGoogleParams mParams;

    public LoginGoogleRequest(ApiManager manager, LoginGoogleParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final byte[] getData() {
        try {
            final JSONObject json = mParams.toJSONObject();
            // The device ID is put into the object toJSONObject returned, replacing a device_id
            // key if the params already set one.
            json.put(JSON_KEY_DEVICE_ID, getManager().getDeviceId());
            try {
                return json.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 support is required of every Java platform, so this exception is not
                // expected.
                throw new RuntimeException(e);
            }
        }
        catch (Throwable t) {
            // The outer catch also intercepts the RuntimeException above and any JSONException
            // from put; sneakyThrow rethrows each unchanged so checked exceptions escape getData
            // without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected final HttpResponse<UserSession> handleAuthenticatedRawResponse(HttpRawResponse response)
            throws Throwable {
        UserSession responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            // The session stays null when the body is null or zero-length; a body that is not
            // valid JSON makes the constructor throw.
            final String json = (data != null && data.length > 0) ? new String(data) : null;
            if (json != null) {
                responseData = new UserSession(new JSONObject(json));
            }
        }

        return new HttpResponse<UserSession>(response, responseData);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // With T erased, this cast does nothing at runtime; returning RuntimeException only lets
        // callers write throw sneakyThrow(t) so the compiler accepts the statement.
        throw (T) thrown;
    }

}
