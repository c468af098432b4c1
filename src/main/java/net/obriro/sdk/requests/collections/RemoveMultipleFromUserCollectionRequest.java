/*
 * Sends a POST that removes several locations from one user collection and returns the updated
 * collection parsed from the reply. The collection id goes into the path at construction.
 * getParameters sends the location ids, organization id and coordinates from the same params
 * object. A 200 reply with a non-empty body is parsed as a single JSON object. Any other code, or
 * an empty body, yields a null result inside the HttpResponse.
 */
package net.obriro.sdk.requests.collections;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.RemoveMultipleFromUserCollectionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class RemoveMultipleFromUserCollectionRequest extends UserPostRequest<UserCollection> {

    /* =========
     * CONSTANTS
     * =================================================================================================== */
    private static final String REQUEST_PATH = "/collections/user/%1$s/delete-locations";
    
    private static final String PARAM_LOCATION_IDS = "location_ids";
    private static final String PARAM_ORGANIZATION_ID = "organization_id";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    
    /* ==========
     * PROPERTIES
     * =================================================================================================== */
    private final RemoveMultipleFromUserCollectionParams mParams;
    
    /* ============
     * CONSTRUCTORS
     * =================================================================================================== */
    public RemoveMultipleFromUserCollectionRequest(ApiManager apiManager, RemoveMultipleFromUserCollectionParams params) {
        // The id fills the %1$s slot, so id 42 gives "/collections/user/42/delete-locations".
        // Because params is dereferenced here, a null params fails at construction.
        super(apiManager, String.format(REQUEST_PATH, params.getCollectionId()));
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
        
        // Location ids are handed to buildSeparatedValues with a comma separator to form the
        // single location_ids value. Coordinates use NaN as the unset marker. A set coordinate is
        // formatted with six decimals under Locale.US, so 48.8566 becomes "48.856600" with a dot
        // even on a device set to a comma locale.
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_LOCATION_IDS, HttpParameter.buildSeparatedValues(mParams.getLocationIds(), ",")),
            new HttpUTF8EncodedParameter(PARAM_ORGANIZATION_ID, mParams.getOrganizationId()),
            new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude()) ?
                    null : String.format(Locale.US, "%1$.6f", mParams.getLatitude())) ,
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude()) ?
                    null : String.format(Locale.US, "%1$.6f", mParams.getLongitude()))
            };
    }

    /* ================
     * ABSTRACT METHODS
     * =================================================================================================== */
    /**
     * {@inheritDoc}
     */
    @Override
    protected final HttpResponse<UserCollection> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        
        final UserCollection collection;
        
        /*
         * Check response code
         */
        if(rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
            
            /*
             * Get response body
             */
            final byte[] data = rawResponse.getData();
            // The body must be a JSON object: any other non-empty text makes the JSONObject
            // constructor throw, and that exception propagates out of this method.
            final String body = (data != null) && (data.length > 0) ? new String(data) : null;

            /*
             * Parse JSON
             */
            final JSONObject jsonObject = body != null ? new JSONObject(body) : null;
            
            /*
             * Build response object, if data was set
             */
            if(jsonObject != null) {
                collection = new UserCollection(jsonObject);
            }
            else {
                collection = null;
            }
        }
        else {
            // Non-200 codes are not inspected further; the raw response still goes into the
            // returned HttpResponse, paired with a null collection.
            collection = null;
        }
        
        /*
         * Return response
         */
        return new HttpResponse<UserCollection>(rawResponse, collection);
    }

}
