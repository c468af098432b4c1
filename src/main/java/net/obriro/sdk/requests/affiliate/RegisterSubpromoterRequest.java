/*
 * Registers the current user as a subpromoter with an authenticated POST that defines no body or
 * parameters here. The payload type is Void, so the result is carried only by the wrapped raw
 * response.
 */
package net.obriro.sdk.requests.affiliate;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserPostRequest;

public final class RegisterSubpromoterRequest extends UserPostRequest<Void> {
    // ==== members ====
    // Constants
    private static final String REQUEST_PATH = "/promote-affiliate/subpromoter";

    // ==== construction ====

    public RegisterSubpromoterRequest(ApiManager apiManager) {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // No status is checked and no body is parsed; every reply is wrapped as-is.
        return new HttpResponse<Void>(rawResponse);
    }
}
