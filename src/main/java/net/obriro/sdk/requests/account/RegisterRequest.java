/*
 * Builds a sign-up call: email, password, nickname, activation code, device id and an optional
 * position are sent as a URL-query-style body to the users path, and a 200 or 201 reply is parsed
 * into a RegisterResult. getData builds the body and handleAuthenticatedRawResponse turns the
 * reply into the typed result, with the superclass driving both from the manager and path given
 * here.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.RegisterResult;
import net.obriro.sdk.requests.oauth.AuthenticatedPostRequest;
import net.obriro.sdk.requests.params.RegisterParams;

import org.json.JSONObject;

/**
 * Not declared final, so subclasses can override getData or the response handling.
 */
public class RegisterRequest extends AuthenticatedPostRequest<RegisterResult> {
    
    private static final String REQUEST_PATH = "/users";

    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_NICKNAME = "nickname";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    
    /**
     * Read on every getData call; it must supply each field, using NaN for a missing coordinate.
     */
    private final RegisterParams mParams;
    
    public RegisterRequest(final ApiManager pManager, final RegisterParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    @Override
    public byte[] getData() {
        
        final ApiManager manager = getManager();
        
        // The activation code goes through plain HttpParameter, while email, password, nickname
        // and device id use the UTF-8 encoded variant. Coordinates follow the same rule as login:
        // NaN is passed as null, anything else is formatted under Locale.US with six decimals,
        // e.g. -33.8688 becomes "-33.868800".
        final HttpParameter[] parameters = new HttpParameter[] {
               new HttpUTF8EncodedParameter(PARAM_EMAIL, mParams.getEmail()),
               new HttpUTF8EncodedParameter(PARAM_PASSWORD, mParams.getPassword()),
               new HttpUTF8EncodedParameter(PARAM_NICKNAME, mParams.getNickname()),
               new HttpParameter(PARAM_CODE, mParams.getActivationCode()),
               new HttpUTF8EncodedParameter(PARAM_DEVICE_ID, manager.getDeviceId()),
               
               new HttpParameter(PARAM_LATITUDE,
                       Double.isNaN(mParams.getLatitude()) ? 
                               null : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
               new HttpParameter(PARAM_LONGITUDE,
                       Double.isNaN(mParams.getLongitude()) ? 
                               null : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
        };
        
        try {
            // UTF-8 is guaranteed on every Java platform, so the wrapped RuntimeException is not
            // expected in practice.
            return HttpParameter.buildUriQuery(parameters).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected HttpResponse<RegisterResult> handleAuthenticatedRawResponse(final HttpRawResponse pRawResponse) throws Throwable {
        
        RegisterResult registerResult = null;
        
        // Both 200 and 201 are accepted as success; any other code leaves the result null.
        if(pRawResponse.getCode() == HttpURLConnection.HTTP_OK
                || pRawResponse.getCode() == HttpURLConnection.HTTP_CREATED) {
            final byte[] data = pRawResponse.getData();
            // An empty body also gives a null result, while a body that is not valid JSON throws
            // from the JSONObject constructor.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            registerResult = json != null ? new RegisterResult(json) : null;
        }
        
        return new HttpResponse<RegisterResult>(pRawResponse, registerResult);
    }
}
