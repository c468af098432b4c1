package net.obriro.sdk.requests.share;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.PostShareChannelParams;
import net.obriro.sdk.requests.user.UserPostRequest;

/**
 * Notifies the server of which channel the user just shared the specified coupon on.
 */
public final class PostShareChannelRequest extends UserPostRequest<Boolean> {

    /** Request path for post share channel operations */
    private static final String REQUEST_PATH = "/shares/channel";

    /** Channel request parameter */
    private static final String PARAM_CHANNEL = "channel";

    /** Coupon id request parameter */
    private static final String PARAM_COUPON_ID = "coupon_id";

    /** Tracks the request params */
    private final PostShareChannelParams mParams;

    /**
     * Constructs the PostShareChannelRequest with the given manager and parameters
     * @param manager The manager to use for the request
     * @param params The parameters for the request
     */
    public PostShareChannelRequest(ApiManager manager, PostShareChannelParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Sends the channel and coupon id parameters.
     */
    @Override
    public final HttpParameter[] getParameters() {
        // Both parameters are always sent, channel first, even when a value is null. mParams must
        // be non-null here.
        final HttpParameter[] requestParams = new HttpParameter[2];
        requestParams[0] = new HttpUTF8EncodedParameter(PARAM_CHANNEL, mParams.getChannel());
        requestParams[1] = new HttpUTF8EncodedParameter(PARAM_COUPON_ID, mParams.getCouponId());
        return requestParams;
    }

    /**
     * @see UserPostRequest#handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)
     */
    @Override
    protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(HttpRawResponse raw) throws Throwable {
        // Only 201 counts as success, so 200 or any other code gives false. The body is never
        // read.
        final boolean result = (raw.getCode() == 201);
        return new HttpResponse<>(raw, result);
    }
}
