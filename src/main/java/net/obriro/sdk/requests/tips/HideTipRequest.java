package net.obriro.sdk.requests.tips;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.HideTipParams;
import net.obriro.sdk.requests.user.UserPostRequest;

/**
 * Hides the identified tip from the users queue.
 */
public final class HideTipRequest extends UserPostRequest<Void> {

    /** Request path for hide tip operations */
    private static final String REQUEST_PATH = "/tips/%1$s/hide";

    /** Request parameters; never assigned */
    private HideTipParams mParams;

    /**
     * Creates the HideTipRequest
     * @param manager The manager to use for the request
     * @param params The parameters for the request
     */
    public HideTipRequest(ApiManager manager, HideTipParams params) {
        // params must be non-null. The id is formatted into the path as is, for example 42 gives
        // "/tips/42/hide".
        super(manager, String.format(REQUEST_PATH, params.getTipId()));
    }

    /**
     * @see UserPostRequest#handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)
     */
    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse raw) throws Throwable {
        // No status code is checked. Any response is wrapped with its raw data and no parsed
        // value.
        return new HttpResponse<>(raw);
    }
}
