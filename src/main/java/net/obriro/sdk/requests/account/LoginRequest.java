/*
 * Builds a login call that sends the user's email, password, this device's id and an optional
 * position as a URL-query-style body to the login path, then turns a 200 reply into a UserSession.
 * getData produces the body bytes and handleAuthenticatedRawResponse reads the reply; the
 * constructor hands the manager and path to the superclass, which ties the two together.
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
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedPostRequest;
import net.obriro.sdk.requests.params.LoginParams;

import org.json.JSONObject;

public final class LoginRequest extends AuthenticatedPostRequest<UserSession> {
    
    private static final String REQUEST_PATH = "/users/login";

    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    

    /**
     * Supplies email, password and coordinates; it is read each time getData runs, so it must be
     * non-null by then.
     */
    private final LoginParams mParams;    
    
    public LoginRequest(final ApiManager pManager, final LoginParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    @Override
    public byte[] getData() {
        
        final ApiManager manager = getManager();
        
        // A NaN coordinate means "not given" and is passed with a null value; any other is written
        // with six decimals under Locale.US so the separator is always a dot, e.g. 2.5 becomes
        // "2.500000" even on a device whose locale uses commas.
        final HttpParameter[] parameters = new HttpParameter[] {
               new HttpUTF8EncodedParameter(PARAM_EMAIL, mParams.getEmail()),
               new HttpUTF8EncodedParameter(PARAM_PASSWORD, mParams.getPassword()),
               new HttpUTF8EncodedParameter(PARAM_DEVICE_ID, manager.getDeviceId()),
               
               new HttpParameter(PARAM_LATITUDE,
                       Double.isNaN(mParams.getLatitude()) ? 
                               null : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
               new HttpParameter(PARAM_LONGITUDE,
                       Double.isNaN(mParams.getLongitude()) ? 
                               null : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
        };
        
        try {
            // The query string is encoded as UTF-8, a charset every Java platform must support, so
            // the catch is not expected to run.
            return HttpParameter.buildUriQuery(parameters).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected HttpResponse<UserSession> handleAuthenticatedRawResponse(final HttpRawResponse pRawResponse) throws Throwable {
        
        UserSession userSession = null;
        
        // Any status other than 200 leaves the session null, while the raw response is still
        // wrapped so callers can read the code.
        if(pRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
            final byte[] data = pRawResponse.getData();
            // The body is decoded with the platform default charset; an empty or missing body also
            // yields a null session, and a non-JSON body makes the JSONObject constructor throw
            // out through the declared Throwable.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            userSession = json != null ? new UserSession(json) : null;
        }
        
        return new HttpResponse<UserSession>(pRawResponse, userSession);
    }
}
