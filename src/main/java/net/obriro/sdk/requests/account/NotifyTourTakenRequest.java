/*
 * Sends a PUT with no body of its own to the tour path and reports true only when the server
 * answers 200; any other status, including other 2xx codes such as 201 or 204, gives false.
 */
package net.obriro.sdk.requests.account;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserPutRequest;

public final class NotifyTourTakenRequest extends UserPutRequest<Boolean> {

    private static final String REQUEST_PATH = "/tour";
    
    public NotifyTourTakenRequest(final ApiManager pManager) {
        super(pManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        final boolean success = pResponse.getCode() == HttpURLConnection.HTTP_OK;
        return new HttpResponse<Boolean>(pResponse, Boolean.valueOf(success));
    }
}
