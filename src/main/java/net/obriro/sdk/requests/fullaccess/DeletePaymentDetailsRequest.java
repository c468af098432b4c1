/*
 * Deletes the payment details with an authenticated DELETE to /fullaccess/payment-details; the
 * request sends no parameters and parses no body.
 */
package net.obriro.sdk.requests.fullaccess;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.user.UserDeleteRequest;

public final class DeletePaymentDetailsRequest extends UserDeleteRequest<Void> {

	/** /fullaccess/payment-details */
	private static final String REQUEST_PATH = "/fullaccess/payment-details";
	
	public DeletePaymentDetailsRequest(final ApiManager api) {
		super(api, REQUEST_PATH);
	}

	@Override
	protected HttpResponse<Void> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		// Only the raw response is wrapped, so success is read from its status code.
		return new HttpResponse<Void>(raw);
	}
}
