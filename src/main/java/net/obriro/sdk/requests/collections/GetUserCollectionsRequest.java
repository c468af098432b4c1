/*
 * Fetches a user's collections with a GET request and turns the reply into a paged list of
 * UserCollection objects. getParameters maps the GetCollectionsParams kept from construction into
 * query parameters, and treats Integer.MIN_VALUE as meaning a page index or size was not set.
 * handleAuthenticatedRawResponse accepts two reply shapes: a paging object that holds a
 * collections array, or a bare array. It builds the list from the array's elements and attaches
 * the paging numbers to an HttpPagedResponse. A non-200 code leaves the list null and the paging
 * fields at their defaults.
 */
package net.obriro.sdk.requests.collections;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns a list of a User's Collections.
 *
 */
public final class GetUserCollectionsRequest extends UserGetRequest<List<UserCollection>>{

    /* =========
     * CONSTANTS
     * =================================================================================================== */
    private static final String REQUEST_PATH = "/collections/user";
    
    private static final String PARAM_IDS = "ids";
    private static final String PARAM_PAGE_INDEX = "page_index";
    private static final String PARAM_PAGE_SIZE = "page_size";
    private static final String PARAM_LOCATION_ID = "location_id";
    
    /**
     * Keys read only from an object-shaped reply; a bare array reply carries none of them.
     */
    private static final String JSON_KEY_PAGE_INDEX = "page_index";
    private static final String JSON_KEY_PAGE_SIZE = "page_size";
    private static final String JSON_KEY_TOTAL_PAGES = "total_pages";
    private static final String JSON_KEY_COLLECTIONS = "collections";
    
    
    /* ==========
     * PROPERTIES
     * =================================================================================================== */
    private final GetCollectionsParams mParams;
    
    /* ============
     * CONSTRUCTORS
     * =================================================================================================== */
    public GetUserCollectionsRequest(ApiManager apiManager, GetCollectionsParams params) {
        super(apiManager, REQUEST_PATH);
        this.mParams = params;
    }

    /* =============
     * ABSRACT STATE
     * =================================================================================================== */
    /**
     * {@inheritDoc}
     */
    @Override
    public final HttpParameter[] getParameters() {
        
        // Each slot falls back to a null value when its input is unset: ids when the id list is
        // null, and page index or size when it equals Integer.MIN_VALUE. For example, a page size
        // of 20 is sent as "20", while MIN_VALUE sends null.
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_IDS, mParams.getCollectionIds() != null ?
                        HttpParameter.buildSeparatedValues(mParams.getCollectionIds(), ",") : null) ,
                new HttpUTF8EncodedParameter(PARAM_PAGE_INDEX, mParams.getPageIndex() == Integer.MIN_VALUE ?
                        null : String.valueOf(mParams.getPageIndex())) ,
                new HttpUTF8EncodedParameter(PARAM_PAGE_SIZE, mParams.getPageSize() == Integer.MIN_VALUE ?
                        null : String.valueOf(mParams.getPageSize())) ,
                new HttpUTF8EncodedParameter(PARAM_LOCATION_ID, mParams.getLocationId())};
    }

    /* ================
     * ABSTRACT METHODS
     * =================================================================================================== */
    /**
     * {@inheritDoc}
     */
    @Override
    protected final HttpResponse<List<UserCollection>> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {

        final List<UserCollection> collection;
        
        /*
         * Paging
         */
        int pageIndex = Integer.MIN_VALUE;
        // These defaults reach the response when the code is not 200, when the body is empty, or
        // when the body's first character is neither '{' nor '['. So index MIN_VALUE, size 0 and
        // count 0 together mean no paging data.
        int pageSize = 0;
        int pageCount = 0;
        
        /*
         * Check response code
         */
        if(rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
            
            /*
             * Get response body
             */
            final byte[] data = rawResponse.getData();
            // A missing or zero-length body becomes null so the parse step below skips it;
            // otherwise charAt(0) on an empty string would throw.
            final String body = (data != null) && (data.length > 0) ? new String(data) : null;

            /*
             * Parse JSON
             */
            final JSONObject jsonObject;
            final JSONArray jsonArray;
            
            if(body == null) {
                
                jsonObject = null;
                jsonArray = null;
            }
            else {

                // Only the first character decides the shape, so a body that starts with
                // whitespace or any other character falls to default and yields no list.
                switch(body.charAt(0)) {
                
                case '{' :
                    jsonObject = new JSONObject(body);
                    
                    // Missing keys take the same defaults as above, and optJSONArray leaves
                    // jsonArray null when collections is absent or is not an array.
                    pageIndex = jsonObject.optInt(JSON_KEY_PAGE_INDEX, Integer.MIN_VALUE);
                    pageSize = jsonObject.optInt(JSON_KEY_PAGE_SIZE, 0);
                    pageCount = jsonObject.optInt(JSON_KEY_TOTAL_PAGES, 0);
                    jsonArray = jsonObject.optJSONArray(JSON_KEY_COLLECTIONS);
                    break;
                
                case '[' :
                    jsonObject = null;
                    jsonArray = new JSONArray(body);
                    
                    // A bare array is treated as one complete page: an array of 3 elements sets
                    // index 0, size 3 and count 1.
                    pageIndex = 0;
                    pageSize = jsonArray.length();
                    pageCount = 1;
                    break;
                
                default :
                    jsonObject = null;
                    jsonArray = null;
                    break;
                }
            }
            
            /*
             * Build response object, if data was set
             */
            final int count = jsonArray != null ? jsonArray.length() : 0;
            // An empty array gives null rather than an empty list, so callers get the same value
            // as for a failed request.
            if(count > 0) {
                
                collection = new ArrayList<UserCollection>(count);

                for(int idx = 0; idx < count; ++idx) {
                    // getJSONObject throws if an element is not a JSON object, and that exception
                    // leaves the method through throws Throwable, so no partial list is returned.
                    collection.add(new UserCollection(jsonArray.getJSONObject(idx)));
                }
            }
            else {
                collection = null;
            }
        }
        else {
            collection = null;
        }
        
        /*
         * Create response object
         */
        final HttpPagedResponse<List<UserCollection>> response = new HttpPagedResponse<List<UserCollection>>(rawResponse, collection);
        // The paging setters run on every path, including non-200 codes, so the returned response
        // always carries either parsed values or the defaults set above.
        response.setPageIndex(pageIndex);
        response.setPageSize(pageSize);
        response.setPageCount(pageCount);
        
        /*
         * Return response
         */
        return response;
    }
}
