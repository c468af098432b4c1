package net.obriro.sdk.requests.coupons;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.requests.params.GetCouponsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieve all data associated with the coupon IDs built into the parameters of this request.
 */
public final class GetCouponsRequest extends UserGetRequest<Coupon[]> {
	/**
	 * The relative path to this request.
	 */
	private static final String REQUEST_PATH = "/coupons";
	/******************************************/
	/* Constants - JSON Keys                  */
	/******************************************/
	private static final String JSON_KEY_COUPONS = "coupons";
	/******************************************/
	/* Constants - Parameters                 */
	/******************************************/
	private static final String PARAM_IDS = "ids";
	/******************************************/
	/* Member Variables                       */
	/******************************************/
	/**
	 * Collection of parameters used for this request.
	 */
	private final GetCouponsParams mParams;
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param params
	 *            The parameters for this request.
	 */
	public GetCouponsRequest(final ApiManager apiManager, final GetCouponsParams params) {
		super(apiManager, REQUEST_PATH);
		// The params are kept by reference, so the coupon IDs are read when getParameters runs,
		// not at construction.
		mParams = params;
	}
	
	@Override
	public HttpParameter[] getParameters() {
		// All IDs go out as one "ids" parameter, joined with a comma separator and then UTF-8
		// encoded.
		return new HttpParameter[] {
				new HttpUTF8EncodedParameter(PARAM_IDS, HttpParameter.buildSeparatedValues(mParams.getCouponIds(), ","))
		};
	}
	
	@Override
	protected HttpResponse<Coupon[]> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse) throws Throwable {
		Coupon[] result = null;
		
		if (httpRawResponse.getCode() == HttpURLConnection.HTTP_OK) {
			final byte[] data = httpRawResponse.getData();
			final String jsonString = (data != null) ? new String(data) : null;
			final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
			if (json != null) {
				final JSONArray jsonArray = json.optJSONArray(JSON_KEY_COUPONS);
				final int couponCount = (jsonArray != null) ? jsonArray.length() : 0;
				// A missing or empty "coupons" array gives a null result. Coupons keep the order
				// of the JSON array, which need not match the requested IDs.
				if (couponCount > 0) {
					result = new Coupon[couponCount];
					for (int c = 0; c < couponCount; c++) {
						// A non-object element throws and fails the whole response.
						result[c] = new Coupon(jsonArray.getJSONObject(c));
					}
				}
			}
		}
		
		return new HttpResponse<Coupon[]>(httpRawResponse, result);
	}
	
}
