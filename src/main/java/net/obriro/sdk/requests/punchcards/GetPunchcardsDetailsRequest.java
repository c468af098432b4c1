/*
 * Requests full details for a set of punchcards by id. getParameters joins the ids held in the
 * params into one comma-separated "ids" query value. handleAuthenticatedRawResponse turns the
 * "punchcards" array of a 200 reply into Punchcard objects. The params object is kept by
 * reference, so changes made to it after construction but before getParameters runs are reflected
 * in the query.
 */
package net.obriro.sdk.requests.punchcards;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetPunchcardsDetailsRequest extends UserGetRequest<Punchcard[]> {

    private static final String REQUEST_PATH = "/punchcards/details";

    private static final String PARAM_IDS = "ids";

    private static final String JSON_KEY_PUNCHCARDS = "punchcards";

    private final GetPunchcardsDetailsParams mParams;

    public GetPunchcardsDetailsRequest(final ApiManager apiManager,
                                       final GetPunchcardsDetailsParams params) {
        super(apiManager, REQUEST_PATH);

        mParams = params;
    }

    @Override
    public HttpParameter[] getParameters() {
        // All ids travel in a single UTF-8 encoded parameter, joined with a comma as the
        // separator.
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_IDS,
                                         HttpParameter.buildSeparatedValues(mParams.getPunchcardsIds(),
                                                                            ","))
        };
    }

    @Override
    protected HttpResponse<Punchcard[]> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
    	final int code = rawResponse.getCode();
    	Punchcard[] punchcards = null;

    	if (code == 200) {
    		final byte[] data = rawResponse.getData();
    		// A zero-length body becomes an empty string here, which the JSONObject constructor
    		// rejects with an exception that propagates from this method.
    		final String jsonString = (data != null) ? new String(data) : null;
    		final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;

    		if (json != null) {
    			final JSONArray punchcardsJSON = json.optJSONArray(JSON_KEY_PUNCHCARDS);
    			// A missing or empty array leaves the result null rather than a zero-length array,
    			// so callers must check for null.
    			final int count = (punchcardsJSON != null) ? punchcardsJSON.length() : 0;
    			
    			if (count > 0) {
    				punchcards = new Punchcard[count];

    				for (int i = 0; i < count; i++) {
    					// getJSONObject throws if an element is not an object, which fails the
    					// whole response instead of skipping that entry.
    					final JSONObject punchcardJSON = punchcardsJSON.getJSONObject(i);
    					punchcards[i] = new Punchcard(punchcardJSON);
    				}
    			}
    		}
    	}

    	return new HttpResponse<>(rawResponse, punchcards);
    }

}
