/*
 * Posts an email address to the forgot-password endpoint through the authenticated POST base. A
 * 200 answer has its JSON body parsed into a Message. Every other status yields a response whose
 * value is null.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Message;
import net.obriro.sdk.requests.oauth.AuthenticatedPostRequest;
import net.obriro.sdk.requests.params.ForgotPasswordParams;

import org.json.JSONObject;

public final class ForgotPasswordRequest extends AuthenticatedPostRequest<Message> {

    private static final String REQUEST_PATH = "/forgot-password";

    private static final String PARAM_EMAIL = "email";

    /**
     * Read only when the parameters are built, so its email must be set by then.
     */
    private final ForgotPasswordParams mParams;

    public ForgotPasswordRequest(ApiManager manager, ForgotPasswordParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Sends a single UTF-8 encoded field named "email".
        return new HttpParameter[]{new HttpUTF8EncodedParameter(PARAM_EMAIL, mParams.getEmail())};
    }

    @Override
    protected final HttpResponse<Message> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        Message message = null;
        // Only 200 is parsed. A 404, for example, skips the switch and returns the raw response
        // with a null message.
        switch (rawResponse.getCode()) {
            case 200: {
                String responseBody = null;
                byte[] responseData = rawResponse.getData();
                if (responseData != null) {
                    // Bytes are decoded with the platform default charset.
                    responseBody = new String(responseData);
                }
                JSONObject jsonObject = null;
                if (responseBody != null) {
                    // Malformed JSON throws here, and the exception propagates out of the handler.
                    jsonObject = new JSONObject(responseBody);
                }
                if (jsonObject != null) {
                    message = new Message(jsonObject);
                }
                break;
            }
        }
        return new HttpResponse<>(rawResponse, message);
    }

}
