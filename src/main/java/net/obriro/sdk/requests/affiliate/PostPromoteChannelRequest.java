/*
 * Asks the server to promote a channel with an authenticated POST whose body is the params object
 * serialized as UTF-8 JSON. The Boolean result is true only when the reply status is exactly 201.
 * No response body is read.
 */
package net.obriro.sdk.requests.affiliate;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.PostPromoteChannelParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class PostPromoteChannelRequest extends UserPostRequest<Boolean> {
	// ==== members ====
	// Constants
	private static final String REQUEST_PATH = "/affiliate-promotions/promote";

	// Child objects
	private final PostPromoteChannelParams mParams;

	// ==== construction ====
	public PostPromoteChannelRequest(ApiManager apiManager, PostPromoteChannelParams params) {
		super(apiManager, REQUEST_PATH);
		mParams = params;
	}

	@Override
	public final byte[] getData() {
		// The body is rebuilt from mParams on every call, so changes to the params object after
		// construction show up in later sends.
		JSONObject jsonBody = mParams.toJSONObject();

		try {
			return jsonBody.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 should be supported on Android...
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final HttpResponse<Boolean> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
		// Only 201 counts as success; for example, a 200 or 204 reply maps to false even though
		// both are 2xx statuses.
		return new HttpResponse<Boolean>(rawResponse, rawResponse.getCode() == 201);
	}
}
