package net.obriro.sdk.requests.tips;

import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Tip;
import net.obriro.sdk.requests.params.GetTipsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get Tips
 */
public final class GetTipsRequest extends UserGetRequest<List<Tip>> {

    /** The json key for the tips items */
    private static final String JSON_KEY_ITEMS = "items";

    /** Tracks the request params */
    private final GetTipsParams mParams;

    /** Request path for tips requests */
    private static final String REQUEST_PATH = "/tips/random";

    /** Limit request parameter */
    private static final String PARAM_LIMIT = "limit";

    /**
     * Constructs the GetTipsRequest with the given manager and parameters
     * @param manager The manager to use for the request
     * @param params The parameters for the request
     */
    public GetTipsRequest(ApiManager manager, GetTipsParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Sends the limit parameter.
     */
    @Override
    public final HttpParameter[] getParameters() {
        // params must be non-null. The limit goes out as its decimal text, for example 5 becomes
        // "5".
        final String limit = String.valueOf(mParams.getLimit());

        final HttpParameter[] params = new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_LIMIT, limit),
        };
        return params;
    }

    /**
     * @see UserGetRequest#handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)
     */
    @Override
    protected final HttpResponse<List<Tip>> handleAuthenticatedRawResponse(HttpRawResponse raw) throws Throwable {
        // Stays null for a non-200 code, a missing items key or an empty items array. Callers get
        // null, never an empty list.
        List<Tip>tips = null;
        final int statusCode = raw.getCode();
        if (statusCode == 200) {
            final byte[] rData = raw.getData();
            String sData = null;
            // A null or empty body is skipped and yields a null tip list.
            if (rData != null && rData.length > 0) {
                sData = new String(rData);
            }
            JSONObject jsonObj = null;
            if (sData != null) {
                jsonObj = new JSONObject(sData);
            }
            if (jsonObj != null) {
                // optJSONArray gives null when the key is absent or not an array, so both act like
                // an empty list.
                final JSONArray jsonItems = jsonObj.optJSONArray(JSON_KEY_ITEMS);
                int itemLength = 0;
                if (jsonItems != null) {
                    itemLength = jsonItems.length();
                }
                if (itemLength > 0) {
                    tips = new ArrayList<>(itemLength);
                    for (int i = 0; i < itemLength; i++) {
                        // Throws if any element is not an object, which discards the whole list
                        // instead of skipping that item.
                        final JSONObject currJson = jsonItems.getJSONObject(i);
                        final Tip currTip = new Tip(currJson);
                        tips.add(currTip);
                    }
                }
            }
        }
        return new HttpResponse<>(raw, tips);
    }
}
