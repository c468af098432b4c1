/*
 * Sends a POST that removes one location from several user collections at once and reports the
 * outcome as a Boolean. getParameters sends the location id and the collection ids taken from the
 * params object given at construction. The reply body is never read: the result is true for code
 * 200 and false for any other code.
 */
package net.obriro.sdk.requests.collections;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.RemoveSingleFromUserCollectionsParams;
import net.obriro.sdk.requests.user.UserPostRequest;

/**
 * Unlike the other collection requests here, the path has no id placeholder; the target
 * collections travel only as a request parameter.
 */
public final class RemoveSingleFromUserCollectionsRequest extends UserPostRequest<Boolean> { 

    /* =========
     * CONSTANTS
     * =================================================================================================== */
    private static final String REQUEST_PATH = "/collections/user/delete-location";
    
    private static final String PARAM_LOCATION_ID = "location_id";
    private static final String PARAM_USER_COLLECTION_IDS = "user_collection_ids";
    
    /* ==========
     * PROPERTIES
     * =================================================================================================== */
    private final RemoveSingleFromUserCollectionsParams mParams;
    
    /* ============
     * CONSTRUCTORS
     * =================================================================================================== */
    public RemoveSingleFromUserCollectionsRequest(ApiManager apiManager, RemoveSingleFromUserCollectionsParams params) {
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
        
        // The collection ids are handed to buildSeparatedValues with a comma separator, producing
        // one user_collection_ids value rather than a repeated parameter; the location id is
        // passed exactly as the params object holds it.
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LOCATION_ID, mParams.getLocationId()) ,
                new HttpUTF8EncodedParameter(PARAM_USER_COLLECTION_IDS,
                        HttpParameter.buildSeparatedValues(mParams.getCollectionIds(), ",")) };
    }

    /* ================
     * ABSTRACT METHODS
     * =================================================================================================== */
    /**
     * {@inheritDoc}
     */
    @Override
    protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        
        /*
         * Create response object
         */
        final HttpResponse<Boolean> response = new HttpResponse<Boolean>(rawResponse,
                rawResponse.getCode() == HttpURLConnection.HTTP_OK);
        
        /*
         * Return response
         */
        return response;
    }

}
