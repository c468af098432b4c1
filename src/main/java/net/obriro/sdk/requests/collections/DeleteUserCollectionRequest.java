/*
 * Deletes one user collection by sending a DELETE to a path that embeds its collection id. The
 * returned response wraps the raw reply with a null payload, whatever the status code.
 */
package net.obriro.sdk.requests.collections;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.DeleteUserCollectionParams;
import net.obriro.sdk.requests.user.UserDeleteRequest;

public final class DeleteUserCollectionRequest extends UserDeleteRequest<Void>
{
    private static final String REQUEST_PATH = "/collections/user/%1$s";

    public DeleteUserCollectionRequest(ApiManager apiManager, DeleteUserCollectionParams params)
    {
        // The id is formatted into the path once, at construction.
        super(apiManager, String.format(REQUEST_PATH, params.getCollectionId()));
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable
    {
        return new HttpResponse<Void>(rawResponse, null);
    }
}
