/*
 * Posts a batch of punchcard scans as an authenticated JSON body {"scans":[...]} and reads the
 * updated punchcards back. getData builds an instance from each PunchcardScan in the params and
 * turns its timestamp from milliseconds into seconds. Each entry also gets the same device time
 * and whole-hour zone offset, taken once per call. getHeaders adds or overrides Login-Token when a
 * token was given at construction. A 200 reply's "punchcards" array becomes Punchcard objects and
 * a non-empty "message" is attached to the response; any other code gives a null result with no
 * message.
 */
package net.obriro.sdk.requests.punchcards;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishPunchcardScansRequest extends UserPostRequest<Punchcard[]> {

	private static final String REQUEST_PATH = "/punchcards/punch";

    private static final String JSON_KEY_SCANS = "scans";
    private static final String JSON_KEY_POSTED_DEVICE_DATE_TIME = "posted_device_datetime";
    private static final String JSON_KEY_POSTED_DEVICE_TZ_OFFSET = "posted_device_tz_offset";

    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_PUNCHCARDS = "punchcards";

	private final PublishPunchcardScansParams mParams;
	/**
	 * A null or empty token means the superclass headers are used as they are.
	 */
	private final String mOverrideLoginToken;

	public PublishPunchcardScansRequest(final ApiManager apiManager,
										final PublishPunchcardScansParams params,
										final String overrideLoginToken) {
		super(apiManager, REQUEST_PATH);

		mParams = params;
        mOverrideLoginToken = overrideLoginToken;
	}

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        if ((mOverrideLoginToken != null) && (mOverrideLoginToken.length() > 0)) {
            // The superclass may return null, so a map is created only when a header must be
            // added.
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

            final JSONArray scansJSON = new JSONArray();

        	final PunchcardScan[] scans = mParams.getPunchcardScans();
        	// A null scans array throws here and leaves through sneakyThrow; an empty one still
        	// sends an empty "scans" list.
        	final int numScans = scans.length;
			if (numScans > 0) {
				final long timestamp = System.currentTimeMillis();
				// Integer division truncates toward zero, so +9:45 (35100000 ms) is sent as 9.
				final int deviceTZOffset = TimeZone.getDefault().getOffset(timestamp) / 3600000;  // in hours
				final long deviceDateTime = timestamp / 1000L;  // convert from .MS precision to seconds

				for (int i = 0; i < numScans; i++) {
					// The timestamp change below is made on the instance built by the copy
					// constructor, not through the params' own element reference.
					final PunchcardScan scan = new PunchcardScan(scans[i]);

					// If time is specified, then convert from ms precision to seconds
					scan.setTimestamp((scan.getTimestamp() != Long.MIN_VALUE)
											  ? scan.getTimestamp() / 1000L
											  : Long.MIN_VALUE);

					final JSONObject scanJSON = scan.toJSONObject();
					// Both posting values come from before the loop, so every scan in one body
					// shares them.
					scanJSON.put(JSON_KEY_POSTED_DEVICE_DATE_TIME, deviceDateTime);
					scanJSON.put(JSON_KEY_POSTED_DEVICE_TZ_OFFSET, deviceTZOffset);

                    scansJSON.put(scanJSON);
				}
			}

            json.put(JSON_KEY_SCANS, scansJSON);

            try {
            	// Java platforms must support UTF-8, so the wrapped exception is not expected in
            	// practice.
            	return json.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
            	throw new RuntimeException(e);
            }
        }
        catch (Throwable t) {
            // getData declares no checked exceptions, so JSON errors are rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

	@Override
	protected final HttpResponse<Punchcard[]> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
		final int code = rawResponse.getCode();
		Punchcard[] punchcards = null;
		String message = null;

		if (code == 200) {
			final byte[] data = rawResponse.getData();
			// An empty body is treated like none, so the JSONObject constructor never sees an
			// empty string.
			final String jsonString = ((data != null) && (data.length > 0)) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;

			if (json != null) {
				final JSONArray punchcardsJSON = json.optJSONArray(JSON_KEY_PUNCHCARDS);
				final int count = (punchcardsJSON != null) ? punchcardsJSON.length() : 0;

				// A missing or empty array leaves the result null, not a zero-length array.
				if (count > 0) {
					punchcards = new Punchcard[count];

					for (int i = 0; i < count; i++) {
						// getJSONObject throws on a non-object element, which fails the whole
						// response.
						final JSONObject punchcardJSON = punchcardsJSON.getJSONObject(i);
                        punchcards[i] = new Punchcard(punchcardJSON);
					}
				}

				// optString gives an empty string when "message" is absent, which the length check
				// below treats as no message.
				message = json.optString(JSON_KEY_MESSAGE);
			}
		}

		final HttpResponse<Punchcard[]> response = new HttpResponse<Punchcard[]>(rawResponse, punchcards);
		// setMessage is called only for a non-empty message, so an absent one leaves the
		// response's message as HttpResponse set it.
		if ((message != null) && (message.length() > 0)) {
			response.setMessage(message);
		}
		return response;
	}

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // The unchecked cast is erased, so the original exception is rethrown as is and the
        // RuntimeException return type is never produced.
        throw (T) throwable;
    }

}
