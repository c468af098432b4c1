/*
 * Sends an activation code with an authenticated GET and returns the server's validation result.
 * getParameters supplies the single code query parameter. handleAuthenticatedRawResponse builds a
 * CodeValidationResult only from a non-empty 200 body, and any other status leaves the payload
 * null inside the HttpResponse.
 */
package net.obriro.sdk.requests.fullaccess;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CodeValidationResult;
import net.obriro.sdk.requests.params.ValidateActivationCodeParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class ValidateActivationCodeRequest extends UserGetRequest<CodeValidationResult> {

    private static final String REQUEST_PATH = "/code/validate";

    private static final String PARAM_CODE = "code";

    private final ValidateActivationCodeParams mParams;

    public ValidateActivationCodeRequest(@NonNull final ApiManager apiManager,
                                         @NonNull final ValidateActivationCodeParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * The code is passed as a plain HttpParameter, not the UTF-8 encoded variant the other
     * requests here use for free-text values.
     */
    @NonNull
    @Override
    public final HttpParameter[] getParameters() {
        // build parameters
        return new HttpParameter[]{
                new HttpParameter(PARAM_CODE, mParams.getCode())
        };
    }

    @NonNull
    @Override
    protected final HttpResponse<CodeValidationResult> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        CodeValidationResult codeValidationResult = null;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // The byte-length and string-length checks together make a zero-length body yield a
            // null result instead of a JSON parse error.
            final String data = dataBytes != null && dataBytes.length > 0 ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null && data.length() > 0 ? new JSONObject(data) : null;
            codeValidationResult = jsonData != null ? new CodeValidationResult(jsonData) : null;
        }

        // wrap in our generic response
        return new HttpResponse<>(response, codeValidationResult);
    }
}
