/*
 * Registers a push token for this device by authenticated POST and wraps a 200 JSON reply in a
 * PushRegistration tied to the current user. The user session is read once in the constructor. The
 * device id is read from the manager each time getData builds the body.
 */
package net.obriro.sdk.requests.device;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.PushRegistration;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

/**
 * Registers a push-notification token with the server.
 */

public final class RegisterPushTokenRequest extends UserPostRequest<PushRegistration> {
    private static final String REQUEST_PATH = "/devices/register";

    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_PUSH_ID = "push_id";

    private final UserSession mUserSession;
    private final String mPushToken;

    public RegisterPushTokenRequest(ApiManager fbManager, String pushToken) {
        super(fbManager, REQUEST_PATH);
        // The user id put into the returned registration comes from this stored session object
        // rather than being fetched from the manager again when the reply arrives.
        mUserSession = fbManager.getUserSession();
        mPushToken = pushToken;
     }

    @Override
    public byte[] getData() {
        ApiManager fbManager = getManager();
        HttpParameter[] params = {
                new HttpUTF8EncodedParameter(PARAM_DEVICE_ID, fbManager.getDeviceId()),
                new HttpUTF8EncodedParameter(PARAM_PUSH_ID, mPushToken)
        };
        try {
            // The body is the two parameters encoded as a URI query string instead of JSON, then
            // converted to UTF-8 bytes.
            String uriQuery = HttpParameter.buildUriQuery(params);
            return uriQuery.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * PushRegistration is returned.
     */
    @Override
    protected HttpResponse<PushRegistration> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        PushRegistration registration = null;
        if (response.getCode() == 200) {
            byte[] data = response.getData();
            // An empty body, like a null one, yields a null registration here instead of reaching
            // the JSON parser, where an empty string would throw.
            String json = data != null && data.length > 0 ? new String(data) : null;
            JSONObject jsonObject =  (json != null ? new JSONObject(json) : null);
            registration = (jsonObject != null ? new PushRegistration(mUserSession.getUserId(), mPushToken, jsonObject) : null);
        }
        return new HttpResponse<>(response, registration);
    }
}
