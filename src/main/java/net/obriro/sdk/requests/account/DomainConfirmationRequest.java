/*
 * Sends an authenticated user POST that confirms a domain and turns the reply status into a
 * Boolean.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserPostRequest;

public final class DomainConfirmationRequest extends UserPostRequest<Boolean> {

    private static final String REQUEST_PATH = "/domain-confirmation";

    public DomainConfirmationRequest(ApiManager manager) {
        // No body parameters are supplied by this class, so the path alone identifies the action.
        super(manager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // Confirmation succeeded only on 204 No Content
        return new HttpResponse<>(rawResponse, rawResponse.getCode() == 204);
    }

}
