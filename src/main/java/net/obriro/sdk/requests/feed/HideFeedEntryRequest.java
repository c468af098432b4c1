/*
 * Hides one feed entry by sending an authenticated DELETE to /feed/{id}, with the id taken from
 * the params when the request is built.
 */
package net.obriro.sdk.requests.feed;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.HideFeedEntryParams;
import net.obriro.sdk.requests.user.UserDeleteRequest;

public final class HideFeedEntryRequest extends UserDeleteRequest<Void> {

	/** /feed/%1$s */
	private static final String REQUEST_PATH = "/feed/%1$s";

	private final HideFeedEntryParams mParams;
	
	public HideFeedEntryRequest(final ApiManager api, final HideFeedEntryParams params) {
		super(api, String.format(REQUEST_PATH, params.getId()));
		
		mParams = params;
	}

	@Override
	protected final HttpResponse<Void> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		// No body is parsed; the caller judges success from the status code in the wrapped raw
		// response.
		return new HttpResponse<Void>(raw);
	}
}
