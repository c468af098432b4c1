/*
 * Loads one curated collection by id with a GET whose path embeds the id, and passes latitude and
 * longitude when they are set. A 200 reply with a JSON object body becomes a CuratedCollection;
 * anything else leaves the payload null next to the raw response.
 */
package net.obriro.sdk.requests.collections;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.GetCollectionParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetCuratedCollectionRequest extends UserGetRequest<CuratedCollection>
{
    private static final String REQUEST_PATH = "/collections/curated/%1$s";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";

    private final GetCollectionParams mParams;

    public GetCuratedCollectionRequest(ApiManager apiManager, GetCollectionParams params)
    {
        // The collection id is formatted into the path at construction, and the params are also
        // kept so getParameters can read the coordinates later.
        super(apiManager, String.format(REQUEST_PATH, params.getCollectionId()));
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        // A NaN coordinate becomes a null parameter value. A set coordinate is written with
        // Locale.US and six decimals, so -0.1278 becomes -0.127800 with a dot even where the
        // default locale uses a comma.
        final HttpParameter latitude =  new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLatitude()));
        final HttpParameter longitude =  new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLongitude()));

        return new HttpParameter[]
        { 
            latitude,
            longitude
        };
    }

    @Override
    protected final HttpResponse<CuratedCollection> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        CuratedCollection collection = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            // Malformed JSON makes the JSONObject constructor throw, and the exception propagates
            // to the caller of this method.
            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                collection = new CuratedCollection(jsonObject);
            }
        }

        return new HttpResponse<CuratedCollection>(rawResponse, collection);
    }
}
