/*
 * Removes the current user's affiliate with an authenticated POST that sends no body. Because the
 * payload type is Void, the outcome is visible only through the wrapped raw response.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserPostRequest;

public final class ClearUserAffiliateRequest extends UserPostRequest<Void> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/users/remove-affiliate";

    // ==== construction ====
    public ClearUserAffiliateRequest(ApiManager apiManager) {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // Nothing is parsed for any status code; the returned response wraps only the raw reply,
        // with no typed value.
        return new HttpResponse<Void>(rawResponse);
    }
}
