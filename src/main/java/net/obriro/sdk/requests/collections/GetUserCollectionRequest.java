/*
 * Loads one of the user's own collections by id with a GET to /collections/user/{id}, sending
 * latitude and longitude when they are set. A 200 reply with a JSON object body is parsed into a
 * UserCollection, the same model that the add and create requests return.
 */
package net.obriro.sdk.requests.collections;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetUserCollectionRequest extends UserGetRequest<UserCollection>
{
    private static final String REQUEST_PATH = "/collections/user/%1$s";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";

    private final GetCollectionParams mParams;

    public GetUserCollectionRequest(ApiManager apiManager, GetCollectionParams params)
    {
        // The id is substituted into the path once here, and mParams is kept for the coordinates
        // that getParameters reads.
        super(apiManager, String.format(REQUEST_PATH, params.getCollectionId()));
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        // NaN marks an unset coordinate and becomes a null value. Otherwise the value is written
        // with six decimals under Locale.US, so 51.5 is sent as 51.500000.
        final HttpParameter latitude =  new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLatitude()));
        final HttpParameter longitude =  new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLongitude()));

        return new HttpParameter[]
        { 
            latitude,
            longitude
        };
    }

    @Override
    protected final HttpResponse<UserCollection> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        UserCollection userCollection = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            // A null or zero-length body gives a null string, which skips parsing and leaves the
            // collection null.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                userCollection = new UserCollection(jsonObject);
            }
        }

        return new HttpResponse<UserCollection>(rawResponse, userCollection);
    }
}
