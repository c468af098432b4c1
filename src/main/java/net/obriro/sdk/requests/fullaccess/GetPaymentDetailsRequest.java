/*
 * Reads payment details with an authenticated GET to /fullaccess/payment-details, sending optional
 * coordinates and a discount code as query parameters. A 200 reply becomes a PaymentDetails built
 * from the whole JSON object; any other status leaves data null. The parameter keys are public
 * constants, so other code can refer to them.
 */
package net.obriro.sdk.requests.fullaccess;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetPaymentDetailsRequest extends UserGetRequest<PaymentDetails> {

	/** /fullaccess/payment-details */
	private static final String REQUEST_PATH = "/fullaccess/payment-details";

	/** The parameter key: latitude */
	public static final String PARAM_LATITUDE = "latitude";
	
	/** The parameter key: longitude */
	public static final String PARAM_LONGITUDE = "longitude";

	/** The parameter key: discount_code */
	public static final String PARAM_DISCOUNT_CODE = "discount_code";
	
	private final GetPaymentDetailsParams mParams;
	
	public GetPaymentDetailsRequest(final ApiManager api, final GetPaymentDetailsParams params) {
		super(api, REQUEST_PATH);
		
		mParams = params;
	}
	
	@Override
	public HttpParameter[] getParameters() {
		// A NaN coordinate goes out as null. Other values are formatted with six decimals in
		// Locale.US, so 48.8566 becomes 48.856600 with a dot even where the device locale would
		// use a comma.
		final HttpParameter[] parameters = {
				// latitude
				new HttpUTF8EncodedParameter(PARAM_LATITUDE, ((Double.isNaN(mParams.getLatitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLatitude())))),
						
				// longitude
				new HttpUTF8EncodedParameter(PARAM_LONGITUDE, ((Double.isNaN(mParams.getLongitude())) ?
						(null) : (String.format(Locale.US, "%1$.6f", mParams.getLongitude())))),
				
				// discount_code
				new HttpUTF8EncodedParameter(PARAM_DISCOUNT_CODE, mParams.getDiscountCode()) };
					
		return parameters;
	}

	@Override
	protected final HttpResponse<PaymentDetails> handleAuthenticatedRawResponse(final HttpRawResponse raw) throws Throwable {
		PaymentDetails data = null;
		
		// Only HTTP 200 yields data; every other status still returns the raw response with null
		// data.
		if (raw.getCode() == HttpURLConnection.HTTP_OK) {
			byte[] rawBytes = raw.getData();
			
			final String json = ((rawBytes == null) ? (null) : (new String(rawBytes)));
			// A null body leaves data null, while a body that is not a JSON object throws a
			// JSONException before PaymentDetails is built.
			final JSONObject jsonObject = ((json == null) ? (null) : (new JSONObject(json)));
			if (jsonObject != null) {
				data = new PaymentDetails(jsonObject);
			}
		}
		
		return new HttpResponse<PaymentDetails>(raw, data);
	}
}
