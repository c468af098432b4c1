/*
 * Creates a subscription through an authenticated POST to /fullaccess/subscription. getData packs
 * the coordinates, discount code, card token and affiliate confirmation flag into a UTF-8
 * query-string body. handleAuthenticatedRawResponse turns a 201 Created JSON object reply into a
 * SubscriptionResult. Optional values are carried as NaN or null in the params and become null
 * parameter values.
 */
package net.obriro.sdk.requests.fullaccess;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.SubscriptionResult;
import net.obriro.sdk.requests.params.CreateSubscriptionParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public final class CreateSubscriptionRequest extends UserPostRequest<SubscriptionResult> {

	/** /fullaccess/subscription */
	private static final String REQUEST_PATH = "/fullaccess/subscription";

	/** The Parameter Key: latitude */
	private static final String PARAM_LATITUDE = "latitude";
	
	/** The Parameter Key: longitude */
	private static final String PARAM_LONGITUDE = "longitude";

	/** The Parameter Key: card_token */
	private static final String PARAM_CARD_TOKEN = "card_token";

	/** The Parameter Key: discount_code */
	private static final String PARAM_DISCOUNT_CODE = "discount_code";
	
	/** The Parameter Key: affiliate_email_request_confirmed */
	private static final String PARAM_AFFILIATE_EMAIL_REQUEST_CONFIRMED = "affiliate_email_request_confirmed";
	
	private final CreateSubscriptionParams mParams;
	
	public CreateSubscriptionRequest(final ApiManager api, final CreateSubscriptionParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}

	@Override
	public final byte[] getData() {
		// A NaN coordinate is sent as null; any other coordinate is written with six decimals and
		// a dot separator, so -0.1277583 becomes -0.127758. The affiliate flag has three states:
		// null sends a null value, true sends "1" and false sends "0".
		HttpParameter[] parameters = {
				// latitude
				new HttpParameter(PARAM_LATITUDE, ((Double.isNaN(mParams.getLatitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLatitude())))),
						
				// longitude
				new HttpParameter(PARAM_LONGITUDE, ((Double.isNaN(mParams.getLongitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLongitude())))),
				
				// discount_code
				new HttpUTF8EncodedParameter(PARAM_DISCOUNT_CODE, mParams.getDiscountCode()),

				// card_token
				new HttpUTF8EncodedParameter(PARAM_CARD_TOKEN, mParams.getCardToken()),

				// affiliate_email_request_confirmed
				new HttpUTF8EncodedParameter(PARAM_AFFILIATE_EMAIL_REQUEST_CONFIRMED, (mParams.getAffiliateEmailRequestConfirmed() == null) ?
						(null) : ((mParams.getAffiliateEmailRequestConfirmed().booleanValue()) ? "1" : "0")) };
						
		try {
			// Turns the built query string into the POST body. UTF-8 always exists in Java, so
			// UnsupportedEncodingException is only wrapped to satisfy the compiler's
			// checked-exception rule.
			return HttpParameter.buildUriQuery(parameters).getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected final HttpResponse<SubscriptionResult> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		SubscriptionResult data = null;
		// Data is produced only for 201 Created; a 200 or any error status leaves it null while
		// the raw response is still returned.
		if (raw.getCode() == HttpURLConnection.HTTP_CREATED) {
			byte[] rawBytes = raw.getData();

			String json = ((rawBytes == null || rawBytes.length <= 0) ? (null) : (new String(rawBytes)));
			// A body that is empty or does not start with "{" is not parsed, so it gives null data
			// rather than a JSONException.
			if (json != null && json.startsWith("{")) {
				data = new SubscriptionResult(new JSONObject(json));
			}
		}
		
		return new HttpResponse<SubscriptionResult>(raw, data);
	}
}
