package net.obriro.sdk.requests.share;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ClaimShareResult;
import net.obriro.sdk.requests.params.ClaimShareParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

/**
 * Attempts to claim a share with the specified id
 */
public final class ClaimShareRequest extends UserPostRequest<ClaimShareResult> {

    /** Request path for claim share operations */
    private static final String REQUEST_PATH = "/shares/claim/%1$s";

    /**
     * Constructs the ClaimShareRequest with the given manager and parameters
     * @param manager The manager to use for the request
     * @param params The parameters for the request
     */
    public ClaimShareRequest(ApiManager manager, ClaimShareParams params) {
        // The share id is formatted into the path as given; String.format does no URL encoding, so
        // the id's text appears in the path unchanged.
        super(manager, String.format(REQUEST_PATH, params.getShareId()));
    }

    /**
     * @see UserPostRequest#handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)
     */
    @Override
    protected final HttpResponse<ClaimShareResult> handleAuthenticatedRawResponse(HttpRawResponse raw) throws Throwable{
        // Stays null for any code but 200 or for an empty body. The raw response is always
        // returned, so callers can still read the status.
        ClaimShareResult response = null;
        final int statusCode = raw.getCode();
        if (statusCode == 200) {
            final byte[] rData = raw.getData();
            String sData = null;
            if (rData != null && rData.length > 0) {
                sData = new String(rData);
            }
            JSONObject jsonObj = null;
            if (sData != null) {
                // A body that is not a JSON object makes this throw, and the exception leaves the
                // method.
                jsonObj = new JSONObject(sData);
            }
            if (jsonObj != null) {
                response = new ClaimShareResult(jsonObj);
            }
        }
        return new HttpResponse<>(raw, response);
    }
}
