/*
 * Sends the market update parameters as a JSON body in a PUT, stamped with the device's current
 * time in Unix seconds and its UTC offset in whole hours, and reports true only on a 200 reply.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.TimeZone;

import lombok.SneakyThrows;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.UpdateMarketParams;
import net.obriro.sdk.requests.user.UserPutRequest;

import org.json.JSONObject;

public final class UpdateMarketRequest extends UserPutRequest<Boolean> {
    
    private static final String REQUEST_PATH = "/users/update-market";
    
    private static final String JSON_KEY_POSTED_DEVICE_DATETIME = "posted_device_datetime";
    private static final String JSON_KEY_POSTED_DEVICE_TIMEZONE_OFFSET = "posted_device_tz_offset";
    
    private final UpdateMarketParams mParams;
    
    public UpdateMarketRequest(final ApiManager pManager, final UpdateMarketParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    /**
     * SneakyThrows lets a checked JSONException from put escape even though getData declares no
     * throws clause.
     */
    @Override
    @SneakyThrows
    public final byte[] getData() {
        
        final JSONObject json = mParams.toJSONObject();
        // One timestamp feeds both fields, so the offset is the one in force at the posted
        // instant, daylight saving included.
        final long now = System.currentTimeMillis();
        final TimeZone tz = TimeZone.getDefault();
        // Offset in whole hours
        final int tzOffsetHours = tz.getOffset(now) / 3600000;

        // Seconds come from dividing milliseconds by 1000, e.g. 1700000000123 becomes 1700000000;
        // the hour offset truncates toward zero, so +5:30 (19800000 ms) posts 5 and -3:30 posts
        // -3.
        json.put(JSON_KEY_POSTED_DEVICE_DATETIME, now / 1000L);
        json.put(JSON_KEY_POSTED_DEVICE_TIMEZONE_OFFSET, tzOffsetHours);

        final byte[] data;
        try {
            data = json.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        return data;
    }

    @Override
    protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        return new HttpResponse<Boolean>(pResponse, Boolean.valueOf(pResponse.getCode() == HttpURLConnection.HTTP_OK));
    }
}
