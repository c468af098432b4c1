/*
 * Builds the authenticated POST that sends the user's payment details and turns the server's reply
 * into a PaymentDetails model. The constructor fixes the path and keeps the params. getData
 * serializes those params into a UTF-8 form body when the request is sent.
 * handleAuthenticatedRawResponse parses only a 200 reply and leaves the payload null for any other
 * status.
 */
package net.obriro.sdk.requests.fullaccess;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONObject;

public class UpdatePaymentDetailsRequest extends UserPostRequest<PaymentDetails> {

    private static final String REQUEST_PATH = "/fullaccess/payment-details";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_CARD_TOKEN = "card_token";
    private static final String PARAM_AUTO_RENEWAL = "auto_renewal";

    /**
     * Read each time getData runs, so the body reflects whatever the params' getters return at
     * send time rather than at construction.
     */
    private UpdatePaymentDetailsParams mParams;

    public UpdatePaymentDetailsRequest(@NonNull final ApiManager apiManager,
                                       @NonNull final UpdatePaymentDetailsParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * Coordinates are written with six decimals under Locale.US, so the separator is always a dot
     * even on devices whose locale uses a comma; 52.3676 becomes "52.367600". A NaN coordinate
     * marks "not set" and is passed as a null value. The renewal flag is sent as "1" or "0", so it
     * uses the plain parameter type rather than the encoded one.
     */
    @Override
    @NonNull
    public final byte[] getData() {
        // build parameters
        final HttpParameter httpParameters[] = {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE,
                        Double.isNaN(mParams.getLatitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE,
                        Double.isNaN(mParams.getLongitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_CARD_TOKEN, mParams.getCardToken()),
                new HttpParameter(PARAM_AUTO_RENEWAL, mParams.isFullAccessAutoRenewal() ? "1" : "0")
        };
        // Every Java platform must support UTF-8, so the checked exception cannot occur in
        // practice and is wrapped instead of being declared.
        try {
            // build data
            return HttpParameter.buildUriQuery(httpParameters).getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // rethrow as runtime exception since this should never happen
            throw new RuntimeException(e);
        }
    }

    @NonNull
    @Override
    protected final HttpResponse<PaymentDetails> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        PaymentDetails paymentDetails = null;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // Only a null body is skipped here. An empty body still reaches the JSONObject parser,
            // and its parse error propagates out of this method.
            final String data = dataBytes != null ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            paymentDetails = jsonData != null ? new PaymentDetails(jsonData) : null;
        }

        // wrap in our generic response
        return new HttpResponse<>(response, paymentDetails);
    }
}
