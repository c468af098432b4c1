/*
 * Creates a new user collection by POSTing a name, a description and a location-reminder flag to
 * /collections/user. The created collection is parsed from a 200 reply. The params object given to
 * the constructor is read when getParameters builds the request values.
 */
package net.obriro.sdk.requests.collections;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.CreateUserCollectionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class CreateUserCollectionRequest extends UserPostRequest<UserCollection>
{
    private static final String REQUEST_PATH = "/collections/user";

    private static final String PARAM_NAME = "name";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_HAS_LOCATION_REMINDER = "has_location_reminder";

    private final CreateUserCollectionParams mParams;

    public CreateUserCollectionRequest(ApiManager apiManager, CreateUserCollectionParams params)
    {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters()
    {
        final HttpParameter name =  new HttpUTF8EncodedParameter(PARAM_NAME, mParams.getName());
        // Name and description are passed exactly as the params return them, including null.
        final HttpParameter description =  new HttpUTF8EncodedParameter(PARAM_DESCRIPTION, mParams.getDescription());
        // The boolean is sent as the string 1 or 0 rather than true or false.
        final HttpParameter hasLocationReminder =  new HttpUTF8EncodedParameter(PARAM_HAS_LOCATION_REMINDER, mParams.hasLocationReminder() ? "1" : "0");
        return new HttpParameter[]
        { 
            name,
            description,
            hasLocationReminder
        };
    }

    @Override
    protected final HttpResponse<UserCollection> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        // This stays null unless the code is 200 and the body holds a JSON object; malformed JSON
        // throws out of this method instead.
        UserCollection userCollection = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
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
