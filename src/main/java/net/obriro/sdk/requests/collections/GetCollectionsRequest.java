/*
 * Fetches one page of collections with a GET to /collections, sending an optional page index and
 * page size. A 200 JSON body is read for its paging fields and its collections array, and each
 * element is converted by Collection.fromJSONObject. The result is an HttpPagedResponse that
 * carries the list together with the page index, size and count.
 */
package net.obriro.sdk.requests.collections;

import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCollectionsRequest extends UserGetRequest<List<Collection>>
{
    private static final String REQUEST_PATH = "/collections";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_ITEMS = "collections";

    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private final GetCollectionsParams mParams;

    public GetCollectionsRequest(ApiManager apiManager, GetCollectionsParams params)
    {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        // Integer.MIN_VALUE in the params means unset and maps to a null value. Any other number,
        // including 0 or a negative, is sent as its decimal string.
        final HttpParameter pageIndex = new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX, (mParams.getPageIndex() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageIndex()));
        final HttpParameter pageSize = new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE, (mParams.getPageSize() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageSize()));
        return new HttpParameter[]
        {
            pageIndex,
            pageSize
        };
    }

    @Override
    protected final HttpResponse<List<Collection>> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        // These defaults remain when the code is not 200 or the body is empty: index
        // Integer.MIN_VALUE, size and count 0, and a null list.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;
        List<Collection> collections = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                // Absent keys fall back to the same defaults, so a body without total_pages
                // reports a page count of 0.
                pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
                pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
                final JSONArray items = jsonObject.optJSONArray(JSON_KEY_ITEMS);
                final int itemCount = (items != null) ? items.length() : 0;
                // An empty or missing array leaves the list null rather than empty.
                if (itemCount > 0)
                {
                    collections = new ArrayList<Collection>(itemCount);
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                    {
                        final Collection collection = Collection.fromJSONObject(items.getJSONObject(itemIndex));
                        // Elements for which fromJSONObject returns null are dropped, so the list
                        // can be shorter than the array. For example, three items with one
                        // rejected give a list of two, while page_size still reports the server's
                        // value.
                        if (collection != null)
                        {
                            collections.add(collection);
                        }
                    }
                }
            }
        }
        final HttpPagedResponse<List<Collection>> pagedResponse = new HttpPagedResponse<List<Collection>>(rawResponse, collections);
        pagedResponse.setPageIndex(pageIndex);
        pagedResponse.setPageSize(pageSize);
        pagedResponse.setPageCount(pageCount);
        return pagedResponse;
    }
}
