package net.obriro.sdk.requests.share;

import java.util.ArrayList;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ShareStatus;
import net.obriro.sdk.requests.params.GetShareStatusParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Gets information about the user and a coupon or AdCampaign they might be sharing.
 */
public final class GetShareStatusRequest extends UserGetRequest<ShareStatus> {

    /** Request path for share operations */
    private static final String REQUEST_PATH = "/shares/stats";

    /** Coupon id request parameter */
    private static final String PARAM_COUPON_ID = "coupon_id";

    /** Tracks the request params */
    private final GetShareStatusParams mParams;

    /**
     * Constructs the GetShareStatusRequest with the given manager and parameters
     * @param manager The manager to use for the request
     * @param params The parameters for the request
     */
    public GetShareStatusRequest(ApiManager manager, GetShareStatusParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Adds the coupon id parameter when one is set; returns null when there are no parameters.
     */
    @Override
    public final HttpParameter[] getParameters() {
        // Stays null when params are null or no coupon id is set, so no parameter array is sent at
        // all, never an empty one.
        HttpParameter[] extras = null;
        if (mParams != null) {
            final ArrayList<HttpParameter> params = new ArrayList<>();
            final String couponId = mParams.getCouponId();
            // An empty coupon id is skipped the same as a null one.
            if (couponId != null && couponId.length() > 0) {
                final HttpUTF8EncodedParameter couponParam = new HttpUTF8EncodedParameter(PARAM_COUPON_ID, couponId);
                params.add(couponParam);
            }
            final int numParams = params.size();
            if (numParams > 0) {
                // The array is sized to the list, so toArray fills and returns this same array.
                extras = new HttpParameter[numParams];
                extras = params.toArray(extras);
            }
        }
        return extras;
    }

    /**
     * @see UserGetRequest#handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)
     */
    @Override
    protected final HttpResponse<ShareStatus> handleAuthenticatedRawResponse(HttpRawResponse raw) throws Throwable {
        // Left null unless the code is 200 and the body is non-empty. Callers get the raw response
        // either way.
        ShareStatus response = null;
        final int statusCode = raw.getCode();
        if (statusCode == 200) {
            final byte[] rData = raw.getData();
            String sData = null;
            if (rData != null && rData.length > 0) {
                sData = new String(rData);
            }
            JSONObject jsonObj = null;
            if (sData != null) {
                // Malformed JSON throws out of this method instead of giving a null status.
                jsonObj = new JSONObject(sData);
            }
            if (jsonObj != null) {
                response = new ShareStatus(jsonObj);
            }
        }
        return new HttpResponse<>(raw, response);
    }
}
