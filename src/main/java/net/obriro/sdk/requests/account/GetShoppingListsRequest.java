/*
 * Requests a page of the user's shopping lists with an authenticated GET, sending optional
 * coordinates and paging values. It parses the reply into an array of lists with paging metadata.
 * getParameters reads the stored params each time it runs. handleAuthenticatedRawResponse reads
 * the page index, page size, total pages and list count from top-level keys, and the lists from
 * one array. Unless parsing throws, the returned ShoppingListsHttpResponse receives these values
 * or their defaults.
 */
package net.obriro.sdk.requests.account;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ShoppingList;
import net.obriro.sdk.requests.params.GetShoppingListsParams;
import net.obriro.sdk.requests.user.UserGetRequest;
import net.obriro.sdk.response.ShoppingListsHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetShoppingListsRequest extends UserGetRequest<ShoppingList[]> {

    private static final String REQUEST_PATH = "/shopping-lists";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_SHOPPING_LISTS_COUNT = "shopping_lists_count";
    private static final String JSON_KEY_SHOPPING_LISTS = "shopping_lists";

    /**
     * Read on every getParameters call; a NaN coordinate and an Integer.MIN_VALUE paging value
     * each mark an unset field.
     */
    private final GetShoppingListsParams mParams;

    public GetShoppingListsRequest(ApiManager manager, GetShoppingListsParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public HttpParameter[] getParameters() {
        // Coordinates use six decimals under Locale.US, e.g. 45.5 becomes "45.500000" with a dot
        // separator whatever the default locale; a NaN coordinate passes null. Paging values are
        // sent as plain decimal strings unless they equal Integer.MIN_VALUE, which passes null.
        // The trailing comma after the last element is legal in a Java array initializer.
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())
                ? null
                : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())
                    ? null
                    : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
            new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX,
                    mParams.getPageIndex() == Integer.MIN_VALUE
                            ? null : String.valueOf(mParams.getPageIndex())),
            new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE,
                    mParams.getPageSize() == Integer.MIN_VALUE
                            ? null : String.valueOf(mParams.getPageSize())),
        };
    }

    @Override
    protected final HttpResponse<ShoppingList[]> handleAuthenticatedRawResponse(
            HttpRawResponse response) throws Throwable {
        // These defaults remain when the status is not 200 or the body is null: MIN_VALUE as the
        // unset page index, zero for the counts, and null lists.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int totalPages = 0;
        int shoppingListsCount = 0;
        ShoppingList[] responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            final String json = (data != null) ? new String(data) : null;
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                pageIndex = jsonObj.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonObj.optInt(JSON_KEY_PAGE_SIZE, 0);
                totalPages = jsonObj.optInt(JSON_KEY_TOTAL_PAGES, 0);
                // The count comes from its own key and is not checked against the length of this
                // page's array.
                shoppingListsCount = jsonObj.optInt(JSON_KEY_SHOPPING_LISTS_COUNT, 0);

                final int shoppingListsSize;
                final JSONArray shoppingListsJsonArray = jsonObj.optJSONArray(JSON_KEY_SHOPPING_LISTS);
                if (shoppingListsJsonArray != null) {
                    shoppingListsSize = shoppingListsJsonArray.length();
                }
                else {
                    shoppingListsSize = 0;
                }

                // An empty or missing array leaves the data null rather than a zero-length array.
                if (shoppingListsSize > 0) {
                    responseData = new ShoppingList[shoppingListsSize];

                    for (int dealIndex = 0; dealIndex < shoppingListsSize; dealIndex++) {
                        // A non-object entry makes getJSONObject throw JSONException and aborts
                        // the parse instead of skipping that entry.
                        final JSONObject jsonObject = shoppingListsJsonArray.getJSONObject(dealIndex);
                        final ShoppingList model = new ShoppingList(jsonObject);
                        responseData[dealIndex] = model;
                    }
                }
            }
        }

        // setTotalShoppingLists receives the server's count key, not the number of lists parsed
        // here.
        ShoppingListsHttpResponse httpResponse = new ShoppingListsHttpResponse(response, responseData);
        httpResponse.setPageIndex(pageIndex);
        httpResponse.setPageSize(pageSize);
        httpResponse.setPageCount(totalPages);
        httpResponse.setTotalShoppingLists(shoppingListsCount);
        return httpResponse;
    }

}
