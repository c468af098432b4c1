/*
 * Uploads a batch of client events as one authenticated POST with the JSON body {"events":[...]},
 * holding one object per params entry in array order. Each event object combines fields from its
 * own params with values shared by the batch: the device id from the manager, and one posting time
 * and one timezone offset computed once per getData call. An optional login token given to the
 * constructor is set as a Login-Token header over the base headers. Success is true only for
 * status 201.
 */
package net.obriro.sdk.requests.event;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.requests.params.PublishEventParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publish event(s) to the server.
 */

public final class PublishEventRequest extends UserPostRequest<Boolean> {
    private static final String REQUEST_PATH = "/events";

    private static final String JSON_KEY_DEVICE_ID = "device_id";
    private static final String JSON_KEY_OS_NAME = "os_name";
    private static final String JSON_KEY_BRANDING_ID = "branding_id";
    private static final String JSON_KEY_COMMUNITY_ID = "community_id";
    private static final String JSON_KEY_OS_VERSION = "os_version";
    private static final String JSON_KEY_APP_VERSION = "obriro_version";
    private static final String JSON_KEY_EVENT_DEVICE_DATE_TIME = "event_device_datetime";
    private static final String JSON_KEY_POSTED_DEVICE_DATE_TIME = "posted_device_datetime";
    private static final String JSON_KEY_POSTED_DEVICE_TIMEZONE_OFFSET = "posted_device_tz_offset";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_HORIZONTAL_ACCURACY = "horizontal_accuracy";
    private static final String JSON_KEY_TYPE_ID = "type_id";
    private static final String JSON_KEY_FULL_ACCESS_CODE_BATCH_ID = "full_access_code_batch_id";
    private static final String JSON_KEY_LOCATION_ID = "location_id";
    private static final String JSON_KEY_COUPON_ID = "coupon_id";
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_EVENTS = "events";

    private final PublishEventParams[] mParams;
    /**
     * When this is null or empty, the base class headers are returned unmodified.
     */
    private final String mOverrideLoginToken;

    public PublishEventRequest(ApiManager fbManager, PublishEventParams[] params, final String overrideLoginToken) {
        super(fbManager, REQUEST_PATH);

        mParams = params;
        mOverrideLoginToken = overrideLoginToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        if (mOverrideLoginToken != null && mOverrideLoginToken.length() > 0) {
            // A null map from the base class is replaced with a new one so the token can still be
            // added.
            headers = headers==null?new HashMap<String, String>():headers;
            headers.put("Login-Token", mOverrideLoginToken);
        }
        return headers;
    }

    @Override
    public byte[] getData() {
        try
        {
            ApiManager fbManager = getManager();
            JSONObject json = new JSONObject();
            JSONArray eventsJsonArray = new JSONArray();
            json.put(JSON_KEY_EVENTS, eventsJsonArray);

            long now = System.currentTimeMillis();
            // Integer division truncates toward zero, so only whole hours are sent: UTC+5:30 gives
            // 19800000/3600000 = 5 and UTC-3:30 gives -3. The offset is taken for the default zone
            // at the posting moment, so daylight saving is included.
            int tzOffsetHours = TimeZone.getDefault().getOffset(now)/(1000*60*60);

            PublishEventParams[] eventParams = mParams;
            // With null or empty params the body is still built and sent as {"events":[]}.
            if (eventParams != null && eventParams.length > 0) {
                for (PublishEventParams srcParams : eventParams) {
                    JSONObject srcEventJson = new JSONObject();
                    srcEventJson.put(JSON_KEY_DEVICE_ID, fbManager.getDeviceId());
                    srcEventJson.put(JSON_KEY_OS_NAME, srcParams.getOsName());
                    srcEventJson.put(JSON_KEY_OS_VERSION, srcParams.getOsVersion());
                    srcEventJson.put(JSON_KEY_APP_VERSION, srcParams.getClientVersion());
                    // Both times are whole seconds since the epoch, so 1700000123456 ms becomes
                    // 1700000123. The event time comes from each params entry, and the posted time
                    // is the shared now.
                    srcEventJson.put(JSON_KEY_EVENT_DEVICE_DATE_TIME, srcParams.getTimestamp() / 1000);
                    srcEventJson.put(JSON_KEY_POSTED_DEVICE_DATE_TIME, now/1000);
                    srcEventJson.put(JSON_KEY_POSTED_DEVICE_TIMEZONE_OFFSET, tzOffsetHours);

                    EventType type = srcParams.getType();
                    if (type != null) {
                        // The type's id field is sent, and a null type leaves type_id out.
                        srcEventJson.put(JSON_KEY_TYPE_ID, type.id);
                    }
                    String locationId = srcParams.getLocationId();
                    // For each optional id field, an empty string is treated like null and the key
                    // is omitted.
                    if (locationId != null && locationId.length() > 0) {
                        srcEventJson.put(JSON_KEY_LOCATION_ID, locationId);
                    }
                    String couponId = srcParams.getCouponId();
                    if (couponId != null && couponId.length() > 0) {
                        srcEventJson.put(JSON_KEY_COUPON_ID, couponId);
                    }
                    String brandingId = srcParams.getBrandingId();
                    if (brandingId != null && brandingId.length() > 0) {
                        srcEventJson.put(JSON_KEY_BRANDING_ID, brandingId);
                    }
                    String communityId = srcParams.getCommunityId();
                    if (communityId != null && communityId.length() > 0) {
                        srcEventJson.put(JSON_KEY_COMMUNITY_ID, communityId);
                    }
                    String accessCodeBatchId = srcParams.getFullAccessCodeBatchId();
                    if (accessCodeBatchId != null && accessCodeBatchId.length() > 0) {
                        srcEventJson.put(JSON_KEY_FULL_ACCESS_CODE_BATCH_ID, accessCodeBatchId);
                    }
                    double lat = srcParams.getLatitude();
                    // JSONObject.put rejects NaN and infinite numbers, so such values are skipped,
                    // and an unset location leaves latitude, longitude and accuracy out.
                    if (!Double.isNaN(lat) && !Double.isInfinite(lat)) {
                        srcEventJson.put(JSON_KEY_LATITUDE, lat);
                    }
                    double lon = srcParams.getLongitude();
                    if (!Double.isNaN(lon) && !Double.isInfinite(lon)) {
                        srcEventJson.put(JSON_KEY_LONGITUDE, lon);
                    }
                    float hAccuracy = srcParams.getAccuracy();
                    if (!Float.isNaN(hAccuracy) && !Float.isInfinite(hAccuracy)) {
                        srcEventJson.put(JSON_KEY_HORIZONTAL_ACCURACY, hAccuracy);
                    }
                    JSONObject dataJson = srcParams.getData();
                    if (dataJson != null) {
                        srcEventJson.put(JSON_KEY_DATA, dataJson);
                    }

                    eventsJsonArray.put(srcEventJson);
                }
            }

            try {
                // This wrap sits inside the outer try, so its RuntimeException also passes through
                // rethrow and is thrown unchanged.
                return json.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        catch(Throwable ex)
        {
            // JSONException from put is a checked exception. rethrow lets it escape getData, which
            // declares none, as the original exception rather than a wrapper. The throw keyword
            // only satisfies the compiler, since rethrow never returns.
            throw rethrow(ex);
        }
    }

    @Override
    protected HttpResponse<Boolean> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        // Only 201 counts as success. A 200 or any other code gives false, and the body is
        // ignored.
        return new HttpResponse<>(response, response.getCode() == 201);
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the unchecked cast is erased.
        // The original Throwable, checked or not, is therefore thrown as is, without a
        // ClassCastException.
        throw (T) thrown;
    }
}
