/*
 * Re-checks the signed-in user's password by posting to the same login path as a fresh login, but
 * takes the email from the manager's current session instead of the params. getData builds a
 * URL-query-style body of email, password, device id and optional position, and a 200 reply is
 * parsed into a new UserSession.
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
import net.obriro.sdk.requests.params.VerifyPasswordParams;

import org.json.JSONObject;

public final class VerifyPasswordRequest extends AuthenticatedPostRequest<UserSession> {
    
    /**
     * Same path as the login request; only the source of the email differs.
     */
    private static final String REQUEST_PATH = "/users/login";

    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    
    private final VerifyPasswordParams mParams;
    
    public VerifyPasswordRequest(final ApiManager pManager, final VerifyPasswordParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    @Override
    public byte[] getData() {
        
        final ApiManager manager = getManager();
        
        // The manager must hold a session with user details when getData runs, since the email is
        // read through that chain. Coordinates use NaN for "not given", passed as null; others are
        // formatted under Locale.US with six decimals, e.g. 10.1 becomes "10.100000".
        final HttpParameter[] parameters = new HttpParameter[] {
               new HttpUTF8EncodedParameter(PARAM_EMAIL, manager.getUserSession().getUserDetails().getEmail()),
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
            // UTF-8 is guaranteed on every Java platform, so the catch is not expected to run.
            return HttpParameter.buildUriQuery(parameters).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected HttpResponse<UserSession> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        
        UserSession userSession = null;
        
        // A non-200 status, or a missing or empty body, leaves the session null; a body that is
        // not valid JSON throws from the JSONObject constructor.
        if(pResponse.getCode() == HttpURLConnection.HTTP_OK) {
            final byte[] data = pResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            // The parsed session is only returned here; this method does not store it on the
            // manager.
            userSession = json != null ? new UserSession(json) : null;
        }
        
        return new HttpResponse<UserSession>(pResponse, userSession);
    }
}
