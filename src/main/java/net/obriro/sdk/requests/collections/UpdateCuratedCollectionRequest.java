/*
 * Updates the location and reminder settings of a curated collection by POST, and returns the
 * collection as the server reports it afterwards. Each field in UpdateCuratedCollectionParams has
 * a contains flag. getParameters gives a parameter a value only when its flag is set and leaves
 * the rest null. A 200 reply with a non-empty body is parsed as one JSON object into a
 * CuratedCollection. Other codes or an empty body give a null result.
 */
package net.obriro.sdk.requests.collections;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.UpdateCuratedCollectionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class UpdateCuratedCollectionRequest extends UserPostRequest<CuratedCollection> {

    /* =========
     * CONSTANTS
     * =================================================================================================== */
    private static final String REQUEST_PATH = "/collections/curated/%1$s";
    
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_HAS_LOCATION_REMINDER = "has_location_reminder";
    
    /* ==========
     * PROPERTIES
     * =================================================================================================== */
    private final UpdateCuratedCollectionParams mParams;
    
    /* ============
     * CONSTRUCTORS
     * =================================================================================================== */
    public UpdateCuratedCollectionRequest(ApiManager apiManager, UpdateCuratedCollectionParams params) {
        // The collection id fills the %1$s slot, so id 7 gives "/collections/curated/7"; the path
        // string is computed once here.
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
        
        // A coordinate needs both its contains flag and a non-NaN value, so a set flag holding NaN
        // still sends null. Set coordinates use six decimals under Locale.US, e.g. 2.35 becomes
        // "2.350000". The reminder is sent as "1" or "0" only when its flag is set.
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE, mParams.containsLatitude() && !Double.isNaN(mParams.getLatitude()) ?
                        String.format(Locale.US, "%1$.6f", mParams.getLatitude()) : null) ,
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE, mParams.containsLongitude() && !Double.isNaN(mParams.getLongitude()) ?
                        String.format(Locale.US, "%1$.6f", mParams.getLongitude()) : null) ,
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
    protected final HttpResponse<CuratedCollection> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        
        final CuratedCollection collection;
        
        /*
         * Check response code
         */
        if(rawResponse.getCode() == HttpURLConnection.HTTP_OK) {
            
            /*
             * Get response body
             */
            final byte[] data = rawResponse.getData();
            // An empty body becomes null before parsing because the JSONObject constructor throws
            // on empty text. A non-empty body that is not a JSON object still throws and leaves
            // the method.
            final String body = (data != null) && (data.length > 0) ? new String(data) : null;

            /*
             * Parse JSON
             */
            final JSONObject jsonObject = body != null ? new JSONObject(body) : null;
            
            /*
             * Build response object, if data was set
             */
            if(jsonObject != null) {
                collection = new CuratedCollection(jsonObject);
            }
            else {
                collection = null;
            }
        }
        else {
            collection = null;
        }
        
        /*
         * Return response
         */
        return new HttpResponse<CuratedCollection>(rawResponse, collection);
    }

}
