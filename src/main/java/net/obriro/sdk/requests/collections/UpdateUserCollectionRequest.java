/*
 * Updates a user collection's coordinates, name, description and location reminder by POST, and
 * returns the updated UserCollection. Every field in UpdateUserCollectionParams is paired with a
 * contains flag. getParameters puts a value into a parameter only when that flag is set, so one
 * call can change a single field and leave the other parameters null. A 200 reply with a non-empty
 * body is parsed as a single JSON object. Any other code, or an empty body, yields a null
 * collection.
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
import net.obriro.sdk.requests.params.UpdateUserCollectionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class UpdateUserCollectionRequest extends UserPostRequest<UserCollection> {

    /* =========
     * CONSTANTS
     * =================================================================================================== */
    private static final String REQUEST_PATH = "/collections/user/%1$s";
    
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_HAS_LOCATION_REMINDER = "has_location_reminder";
    
    /* ==========
     * PROPERTIES
     * =================================================================================================== */
    private final UpdateUserCollectionParams mParams;
    
    /* ============
     * CONSTRUCTORS
     * =================================================================================================== */
    public UpdateUserCollectionRequest(ApiManager apiManager, UpdateUserCollectionParams params) {
        // The path string is built once here from the collection id, so id 15 gives
        // "/collections/user/15". Changing the id in params later does not alter the string
        // already passed to super.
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
        
        // Name and description pass through unchanged once their flags are set, even when the
        // value is an empty string. Coordinates additionally need a non-NaN value: a latitude of
        // -33.8688 goes out as "-33.868800", with Locale.US fixing the decimal dot. The reminder
        // maps to "1" or "0".
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE, mParams.containsLatitude() && !Double.isNaN(mParams.getLatitude()) ?
                        String.format(Locale.US, "%1$.6f", mParams.getLatitude()) : null) ,
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE, mParams.containsLongitude() && !Double.isNaN(mParams.getLongitude()) ?
                        String.format(Locale.US, "%1$.6f", mParams.getLongitude()) : null) ,
                new HttpUTF8EncodedParameter(PARAM_NAME, mParams.containsName() ? mParams.getName() : null) ,
                new HttpUTF8EncodedParameter(PARAM_DESCRIPTION, mParams.containsDescription() ? mParams.getDescription() : null) ,
                new HttpUTF8EncodedParameter(PARAM_HAS_LOCATION_REMINDER, mParams.containsHasLocationReminder() ?
                        (mParams.hasLocationReminder() ? "1" : "0") : null) };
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
            // Missing or zero-length data becomes null, so parsing is skipped and the collection
            // stays null even on a 200 code.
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
            // For non-200 codes the body is ignored; only the raw response passed to the
            // HttpResponse below still holds it.
            collection = null;
        }
        
        /*
         * Return response
         */
        return new HttpResponse<UserCollection>(rawResponse, collection);
    }

}
