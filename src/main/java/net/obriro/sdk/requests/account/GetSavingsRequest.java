/*
 * Fetches one page of the user's savings through an authenticated GET, sending an optional page
 * index and size. It parses the reply into a list of per-organization savings plus paging and
 * total metadata. The metadata and totals come from top-level keys of the same JSON object whose
 * redemptions array supplies the list entries. Unless parsing throws, the result is a
 * SavingsHttpResponse whose setters receive either the parsed values or fixed defaults, so callers
 * see the same shape for failed and successful calls.
 */
package net.obriro.sdk.requests.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.requests.params.GetSavingsParams;
import net.obriro.sdk.requests.user.UserGetRequest;
import net.obriro.sdk.response.SavingsHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetSavingsRequest extends UserGetRequest<List<OrganizationSavings>> {

    private static final String REQUEST_PATH = "/users/savings";

    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_REDEMPTIONS_COUNT = "redemptions_count";
    private static final String JSON_KEY_REDEMPTIONS_REFERENCE_DATE = "redemptions_reference_date";
    private static final String JSON_KEY_TOTAL_AMOUNT = "total_amount";
    private static final String JSON_KEY_REDEMPTIONS = "redemptions";

    /**
     * Read on each getParameters call; Integer.MIN_VALUE in either paging field means the field is
     * unset.
     */
    private final GetSavingsParams mParams;

    public GetSavingsRequest(ApiManager manager, GetSavingsParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Integer.MIN_VALUE is the unset marker for both fields and becomes a null value. Any
        // other number, including 0 or a negative, is sent as its decimal string, e.g. page 2
        // becomes "2".
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX,
                mParams.getPageIndex() == Integer.MIN_VALUE
                    ? null : String.valueOf(mParams.getPageIndex())),
            new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE,
                    mParams.getPageSize() == Integer.MIN_VALUE
                    ? null : String.valueOf(mParams.getPageSize()))
        };
    }

    @Override
    protected final HttpResponse<List<OrganizationSavings>> handleAuthenticatedRawResponse(
            HttpRawResponse response) throws Throwable {
        // These defaults survive when the status is not 200 or the body is null: MIN_VALUE for the
        // page index as its unset marker, zero sizes and counts, a NaN total, and a null date and
        // list.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int totalPages = 0;
        float totalAmount = Float.NaN;
        int redemptionsCount = 0;
        String redemptionsReferenceDate = null;
        List<OrganizationSavings> responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            final String json = (data != null) ? new String(data) : null;
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                // The same MIN_VALUE marker is the fallback when the reply lacks page_index,
                // matching the default above.
                pageIndex = jsonObj.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonObj.optInt(JSON_KEY_PAGE_SIZE, 0);
                totalPages = jsonObj.optInt(JSON_KEY_TOTAL_PAGES, 0);
                redemptionsCount = jsonObj.optInt(JSON_KEY_REDEMPTIONS_COUNT, 0);
                // optString with a null fallback yields null when the key is absent.
                redemptionsReferenceDate = jsonObj.optString(JSON_KEY_REDEMPTIONS_REFERENCE_DATE, null);

                // total_amount is read only when the key is present, so an absent key keeps the
                // NaN default. The double is wrapped by BigDecimal.valueOf, which uses the
                // double's string form, and is then narrowed to float; e.g. 12.5 ends as 12.5f.
                if (jsonObj.has(JSON_KEY_TOTAL_AMOUNT)) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(jsonObj.getDouble(JSON_KEY_TOTAL_AMOUNT));
                    totalAmount = bigDecimal.floatValue();
                }

                final int redemptionsSize;
                final JSONArray redemptionsJsonArray = jsonObj.optJSONArray(JSON_KEY_REDEMPTIONS);
                if (redemptionsJsonArray != null) {
                    redemptionsSize = redemptionsJsonArray.length();
                }
                else {
                    redemptionsSize = 0;
                }

                // An empty or missing redemptions array leaves the list null rather than empty.
                if (redemptionsSize > 0) {
                    // Capacity matches the array length, so the list never grows while it is
                    // filled.
                    responseData = new ArrayList<>(redemptionsSize);

                    for (int dealIndex = 0; dealIndex < redemptionsSize; dealIndex++) {
                        // A non-object entry makes getJSONObject throw JSONException and stops the
                        // whole parse.
                        final JSONObject jsonObject = redemptionsJsonArray.getJSONObject(dealIndex);
                        final OrganizationSavings model = new OrganizationSavings(jsonObject);
                        responseData.add(model);
                    }
                }
            }
        }

        // The metadata is set on every path after the list is wrapped, so a non-200 reply still
        // carries the defaults declared at the top.
        SavingsHttpResponse httpResponse = new SavingsHttpResponse(response, responseData);
        httpResponse.setPageIndex(pageIndex);
        httpResponse.setPageSize(pageSize);
        httpResponse.setPageCount(totalPages);
        httpResponse.setTotalAmount(totalAmount);
        httpResponse.setRedemptionsCount(redemptionsCount);
        httpResponse.setRedemptionsReferenceDate(redemptionsReferenceDate);
        return httpResponse;
    }

}
