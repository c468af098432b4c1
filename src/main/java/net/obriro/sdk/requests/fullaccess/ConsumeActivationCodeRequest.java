/*
 * Redeems an activation code with an authenticated POST to /code/unlock. getData form-encodes the
 * code and optional coordinates into the request body. handleAuthenticatedRawResponse builds a
 * CodeActivationResult only when the server answers 201 Created with a body starting with a JSON
 * object.
 */
package net.obriro.sdk.requests.fullaccess;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.requests.params.ConsumeActivationCodeParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class ConsumeActivationCodeRequest extends UserPostRequest<CodeActivationResult> {

	/** /code/unlock */
	private static final String REQUEST_PATH = "/code/unlock";
	
	/** "code" */
	private static final String PARAM_CODE = "code";
	
	/** "latitude" */
	private static final String PARAM_LATITUDE = "latitude";

	/** "longitude" */
	private static final String PARAM_LONGITUDE = "longitude";
	
	private final ConsumeActivationCodeParams mParams;
	
	public ConsumeActivationCodeRequest(final ApiManager api, final ConsumeActivationCodeParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}
	
	@Override
	public byte[] getData() {
		// A NaN coordinate means unknown and is sent with a null value. Other values get six
		// decimals under Locale.US so the separator is a dot; for example, 52.5200066 becomes
		// 52.520007.
		final HttpParameter[] parameters = {
				// code
				new HttpParameter(PARAM_CODE, mParams.getCode()),

				// latitude
				new HttpParameter(PARAM_LATITUDE, ((Double.isNaN(mParams.getLatitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLatitude())))),
						
				// longitude
				new HttpParameter(PARAM_LONGITUDE, ((Double.isNaN(mParams.getLongitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLongitude())))) };
				
		try {
			// The query string built from the parameters becomes the POST body as UTF-8 bytes.
			// UTF-8 is always supported by Java, so the checked exception is only rethrown
			// unchecked.
			return HttpParameter.buildUriQuery(parameters).getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final HttpResponse<CodeActivationResult> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		CodeActivationResult data = null;

		// Only 201 Created yields data; any other status, including 200, leaves it null.
		if (raw.getCode() == HttpURLConnection.HTTP_CREATED) {
			byte[] rawBytes = raw.getData();
			
			final String json = ((rawBytes == null || rawBytes.length <= 0) ? (null) : (new String(rawBytes)));
			// The startsWith check keeps a non-object body, such as a bare string or an array,
			// from reaching new JSONObject, where it would throw.
			if (json != null && json.startsWith("{")) {
				data = new CodeActivationResult(new JSONObject(json));
			}
		}
		
		return new HttpResponse<CodeActivationResult>(raw, data);
	}
}
