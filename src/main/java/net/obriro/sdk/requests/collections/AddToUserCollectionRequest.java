/*
 * Adds a set of locations to one user collection by POSTing to a path that embeds the collection
 * id, then parses the updated collection from a 200 reply. The params object is kept from
 * construction and read each time getParameters runs. That method produces four parameters: the
 * joined location ids, the organization id, and an optional latitude and longitude.
 */
package net.obriro.sdk.requests.collections;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.AddToUserCollectionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class AddToUserCollectionRequest extends UserPostRequest<UserCollection>
{
    /**
     * %1$s is replaced by the collection id in the constructor, so the id is fixed for the life of
     * the request.
     */
    private static final String REQUEST_PATH = "/collections/user/%1$s/add-locations";

    private static final String PARAM_LOCATION_IDS = "location_ids";
    private static final String PARAM_ORGANIZATION_ID = "organization_id";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";

    private final AddToUserCollectionParams mParams;

    public AddToUserCollectionRequest(ApiManager apiManager, AddToUserCollectionParams params)
    {
        super(apiManager, String.format(REQUEST_PATH, params.getCollectionId()));
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        // Location ids are combined into one value by buildSeparatedValues with a comma separator.
        final HttpParameter locationIds =  new HttpUTF8EncodedParameter(PARAM_LOCATION_IDS, HttpParameter.buildSeparatedValues(mParams.getLocationIds(), ","));
        final HttpParameter organizationId =  new HttpUTF8EncodedParameter(PARAM_ORGANIZATION_ID, mParams.getOrganizationId());
        // NaN marks an unset coordinate and becomes a null value. Otherwise Locale.US with six
        // decimals keeps a dot separator in every default locale, so 48.85 becomes 48.850000.
        final HttpParameter latitude =  new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLatitude()));
        final HttpParameter longitude =  new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude()) ? null : String.format(Locale.US, "%1$.6f", mParams.getLongitude()));
        return new HttpParameter[]
        { 
            locationIds,
            organizationId,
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
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                // Only a 200 with a non-empty JSON object body yields a UserCollection; other
                // outcomes leave it null.
                userCollection = new UserCollection(jsonObject);
            }
        }

        return new HttpResponse<UserCollection>(rawResponse, userCollection);
    }
}
