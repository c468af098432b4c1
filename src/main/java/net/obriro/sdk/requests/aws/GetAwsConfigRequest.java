/*
 * Requests the AWS configuration through the user GET base class at /aws-configs and builds an
 * AWSConfig from a 200 JSON body. Other codes or an empty body give a null payload, and the raw
 * response is still kept.
 */
package net.obriro.sdk.requests.aws;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.AWSConfig;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetAwsConfigRequest extends UserGetRequest<AWSConfig>
{
    private static final String REQUEST_PATH = "/aws-configs";

    public GetAwsConfigRequest(ApiManager apiManager)
    {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<AWSConfig> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        AWSConfig awsConfig = null;

        final int httpStatus = rawResponse.getCode();

        if (httpStatus == 200)
        {
            final byte data[] = rawResponse.getData();
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;

            // A body that is not a JSON object makes the JSONObject constructor throw, and the
            // exception leaves this method.
            final JSONObject jsonObject = (dataString != null) ? new JSONObject(dataString) : null;
            if (jsonObject != null)
            {
                awsConfig = new AWSConfig(jsonObject);
            }
        }

        return new HttpResponse<AWSConfig>(rawResponse, awsConfig);
    }
}
