/*
 * Fetches curated collections with a GET to /collections/curated, optionally filtered by a
 * comma-joined list of ids and paged by index and size. The server may answer with either a paged
 * JSON object or a bare JSON array. The handler tells the two apart from the first character of
 * the body. Both shapes end in the same HttpPagedResponse, so the list always comes back with a
 * page index, size and count.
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
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCuratedCollectionsRequest extends UserGetRequest<List<CuratedCollection>>
{
    private static final String REQUEST_PATH = "/collections/curated";

    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_COLLECTIONS = "collections";

    private static final String PARAM_IDS = "ids";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";

    private final GetCollectionsParams mParams;

    public GetCuratedCollectionsRequest(ApiManager apiManager, GetCollectionsParams params)
    {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        // A null id list becomes a null value instead of being joined.
        final HttpParameter ids = new HttpUTF8EncodedParameter(PARAM_IDS, (mParams.getCollectionIds() != null) ? HttpParameter.buildSeparatedValues(mParams.getCollectionIds(), ",") : null);
        // Integer.MIN_VALUE means the caller left the field unset, and it maps to a null value.
        final HttpParameter pageIndex = new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX, (mParams.getPageIndex() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageIndex()));
        final HttpParameter pageSize = new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE, (mParams.getPageSize() == Integer.MIN_VALUE) ? null : String.valueOf(mParams.getPageSize()));
        return new HttpParameter[]
        {
            ids,
            pageIndex,
            pageSize
        };
    }

    @Override
    protected final HttpResponse<List<CuratedCollection>> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        // These defaults remain when the code is not 200, when the body is empty, or when the body
        // starts with neither a brace nor a bracket.
        int pageIndex = Integer.MIN_VALUE;
        int pageSize = 0;
        int pageCount = 0;
        List<CuratedCollection> list = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            if (dataString != null && dataString.length() > 0)
            {
                JSONArray items = null;

                // The response is either a paged object or a plain array of collections
                final char firstChar = dataString.charAt(0);
                // Only the very first character is checked, so a body with leading whitespace
                // matches neither branch and yields no list.
                if (firstChar == '{')
                {
                    final JSONObject jsonObject = new JSONObject(dataString);
                    pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                    pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
                    pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
                    items = jsonObject.optJSONArray(JSON_KEY_COLLECTIONS);
                }
                else if (firstChar == '[')
                {
                    // A bare array is treated as one complete page; for a three-element array the
                    // index is 0, the size is 3 and the count is 1.
                    pageIndex = 0;
                    items = new JSONArray(dataString);
                    pageSize = items.length();
                    pageCount = 1;
                }
                final int itemCount = (items != null) ? items.length() : 0;
                // If there are no items, the list stays null rather than empty.
                if (itemCount > 0)
                {
                    list = new ArrayList<CuratedCollection>(itemCount);
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
                    {
                        // Unlike the plain collections request, every element is wrapped without a
                        // null check, and getJSONObject throws if an element is not an object.
                        list.add(new CuratedCollection(items.getJSONObject(itemIndex)));
                    }
                }
            }
        }

        final HttpPagedResponse<List<CuratedCollection>> pagedResponse = new HttpPagedResponse<List<CuratedCollection>>(rawResponse, list);
        pagedResponse.setPageIndex(pageIndex);
        pagedResponse.setPageSize(pageSize);
        pagedResponse.setPageCount(pageCount);
        return pagedResponse;
    }
}
