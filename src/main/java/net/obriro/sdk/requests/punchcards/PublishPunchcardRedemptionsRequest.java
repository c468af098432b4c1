/*
 * Posts a batch of punchcard redemptions as an authenticated JSON body of the form
 * {"redemptions":[...]}. getData builds an instance from each Redemption in the params and
 * converts its timestamp from milliseconds to seconds. Every entry is then stamped with one device
 * time and a whole-hour time-zone offset, both taken once per call. getHeaders adds or overrides
 * the Login-Token header when a token was given at construction. The reply body is not read; the
 * result only wraps the raw response.
 */
package net.obriro.sdk.requests.punchcards;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublishPunchcardRedemptionsRequest extends UserPostRequest<Void> {

    private static final String REQUEST_PATH = "/punchcards/redeem";

    private static final String JSON_KEY_REDEMPTIONS = "redemptions";
    private static final String JSON_KEY_POSTED_DEVICE_DATE_TIME = "posted_device_datetime";
    private static final String JSON_KEY_POSTED_DEVICE_TZ_OFFSET = "posted_device_tz_offset";

    private final PublishRedemptionsParams mParams;
    /**
     * A null or empty token leaves the superclass headers untouched.
     */
    private final String mOverrideLoginToken;

    public PublishPunchcardRedemptionsRequest(final ApiManager apiManager,
    										  final PublishRedemptionsParams params,
                                              final String overrideLoginToken) {
        super(apiManager, REQUEST_PATH);

        mParams = params;
        mOverrideLoginToken = overrideLoginToken;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        if ((mOverrideLoginToken != null) && (mOverrideLoginToken.length() > 0)) {
            // The superclass may return null, so a map is created only when there is a header to
            // add.
            if (headers == null) {
                headers = new HashMap<String, String>();
            }
            headers.put("Login-Token", mOverrideLoginToken);
        }
        return headers;
    }

    @Override
    public final byte[] getData() {
        try {
            final JSONObject json = new JSONObject();

            final JSONArray redemptionsJSON = new JSONArray();

			final Redemption[] redemptions = mParams.getRedemptions();
			// A null redemptions array throws here and leaves through sneakyThrow; an empty array
			// still produces an empty "redemptions" list.
			final int numRedemptions = redemptions.length;
			if (numRedemptions > 0) {
				final long timestamp = System.currentTimeMillis();
				// Integer division cuts the offset to whole hours toward zero, so +5:30 (19800000
				// ms) is sent as 5 and -3:30 as -3.
				final int deviceTZOffset = TimeZone.getDefault().getOffset(timestamp) / 3600000;  // in hours
				final long deviceDateTime = timestamp / 1000L;  // convert from .MS precision to seconds

				for (int i = 0; i < numRedemptions; i++) {
					// The timestamp change below is made on the instance built by the copy
					// constructor, not through the params' own element reference.
					final Redemption redemption = new Redemption(redemptions[i]);

					// If time is specified, then convert from ms precision to seconds
					redemption.setTimestamp((redemption.getTimestamp() != Long.MIN_VALUE)
												? redemption.getTimestamp() / 1000L
												: Long.MIN_VALUE);

					final JSONObject redemptionJSON = redemption.toJSONObject();
					// The posting time and offset are computed once before the loop, so every
					// entry in one body carries identical posting values.
					redemptionJSON.put(JSON_KEY_POSTED_DEVICE_DATE_TIME, deviceDateTime);
					redemptionJSON.put(JSON_KEY_POSTED_DEVICE_TZ_OFFSET, deviceTZOffset);

					redemptionsJSON.put(redemptionJSON);
				}
			}

            json.put(JSON_KEY_REDEMPTIONS, redemptionsJSON);

            try {
            	// Java platforms are required to support UTF-8, so the wrapped exception is not
            	// expected in practice.
            	return json.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
            	throw new RuntimeException(e);
            }
        }
        catch (Throwable t) {
            // This method declares no checked exceptions, so JSON errors are rethrown unchanged
            // through sneakyThrow instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
     	// Callers judge success from the raw response alone.
     	return new HttpResponse<Void>(rawResponse);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // Type erasure makes the cast unchecked, so the original exception reaches the caller; the
        // declared RuntimeException return only lets callers write "throw sneakyThrow(t)".
        throw (T) throwable;
    }

}
