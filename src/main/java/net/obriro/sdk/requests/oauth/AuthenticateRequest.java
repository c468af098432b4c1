/*
 * Obtains an ApiSession by posting client credentials with the client_credentials grant, plus
 * device, time and locale details, to the token path. It extends the plain PostRequest, so it adds
 * no access-token header and has no 401 retry. getData builds the body and handleRawResponse
 * parses a 200 body into an ApiSession.
 */
package net.obriro.sdk.requests.oauth;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.requests.PostRequest;

import org.json.JSONObject;

public final class AuthenticateRequest extends PostRequest<ApiSession> {

    private static final String REQUEST_PATH = "/oauth/access_token";
    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";
    private static final String VALUE_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    private static final String PARAM_OS_NAME = "platform_type";
    private static final String PARAM_OS_VERSION = "os_version";
    private static final String PARAM_APP_VERSION = "obriro_version";
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_DEVICE_DATE_TIME = "current_device_datetime";
    private static final String PARAM_UTC_OFFSET = "utc_offset";
    private static final String PARAM_LOCALE = "locale";
    private static final String PARAM_TIMEZONE_NAME = "timezone_name";

    /**
     * Constructor.
     *
     * @param manager
     *            The ApiManager to use when executing this request.
     */
    public AuthenticateRequest(ApiManager manager) {
        super(manager, REQUEST_PATH);
    }

    @Override
    public byte[] getData() {
        // Client id, secret, versions and device details are read from the manager each time the
        // body is built.
        final ApiManager manager = getManager();

        String data = null;
        // One timestamp feeds both the device time and the UTC offset, so both describe the same
        // instant, including any daylight saving in force then. now / 1000 gives whole seconds, so
        // 12,345 ms becomes 12. The offset divides milliseconds by 3,600,000 with integer
        // division, so +2:00 (7,200,000) gives 2 and +5:30 (19,800,000) gives 5.
        final long now = System.currentTimeMillis();
        final TimeZone tz = TimeZone.getDefault();
        final Locale locale = Locale.getDefault();

        // The parameters are joined into one query-style string by HttpParameter.buildUriQuery and
        // returned as the request data, not appended to the path. A null locale yields a null
        // parameter value.
        data = HttpParameter.buildUriQuery(
                new HttpParameter[] {
                        new HttpUTF8EncodedParameter(PARAM_CLIENT_ID, manager.getClientId()),
                        new HttpUTF8EncodedParameter(PARAM_CLIENT_SECRET, manager.getClientSecret()),
                        new HttpUTF8EncodedParameter(PARAM_GRANT_TYPE, VALUE_GRANT_TYPE_CLIENT_CREDENTIALS),

                        new HttpUTF8EncodedParameter(PARAM_OS_NAME, manager.getOsName()),
                        new HttpUTF8EncodedParameter(PARAM_OS_VERSION, manager.getOsVersion()),
                        new HttpUTF8EncodedParameter(PARAM_APP_VERSION, manager.getClientVersion()),
                        new HttpUTF8EncodedParameter(PARAM_DEVICE_ID, manager.getDeviceId()),
                        new HttpUTF8EncodedParameter(PARAM_MODEL, manager.getDeviceModel()),
                        new HttpUTF8EncodedParameter(PARAM_DEVICE_DATE_TIME, String.valueOf(now / 1000)),
                        new HttpUTF8EncodedParameter(PARAM_UTC_OFFSET, String.valueOf(tz.getOffset(now)
                                / (60 * 60 * 1000))),
                        new HttpUTF8EncodedParameter(PARAM_LOCALE, (locale != null) ? locale.toString() : null),
                        new HttpUTF8EncodedParameter(PARAM_TIMEZONE_NAME, tz.getID()), });

        // Java platforms must support UTF-8, so the RuntimeException only satisfies the checked
        // signature.
        try {
            return data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<ApiSession> handleRawResponse(HttpRawResponse rawResponse) throws Throwable {
        ApiSession item = null;
        String resultStr = null;

        // Only a 200 is parsed. Any other status returns a response around the raw response with a
        // null session.
        switch (rawResponse.getCode()) {
        case 200:
            byte[] data = rawResponse.getData();
            if (data != null && data.length > 0) {
                resultStr = new String(data);
            }

            item = new ApiSession(new JSONObject(resultStr));
            break;
        }

        return new HttpResponse<ApiSession>(rawResponse, item);
    }
}
