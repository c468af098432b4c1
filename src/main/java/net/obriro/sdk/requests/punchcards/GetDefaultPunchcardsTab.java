/*
 * Fetches the default punchcards tab as an authenticated GET and maps the reply's "tab" string to
 * a PunchcardsTab through findByValue. The result stays null for any code other than 200 and for
 * an empty body.
 */
package net.obriro.sdk.requests.punchcards;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.PunchcardsTab;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetDefaultPunchcardsTab extends UserGetRequest<PunchcardsTab> {

    private static final String REQUEST_PATH = "/punchcards/default-tab";

    private static final String JSON_KEY_TAB = "tab";

    public GetDefaultPunchcardsTab(final ApiManager apiManager) {
        super(apiManager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<PunchcardsTab> handleAuthenticatedRawResponse(final HttpRawResponse rawResponse) throws Throwable {
    	final int code = rawResponse.getCode();
    	PunchcardsTab tab = null;

    	if (code == 200) {
    		final byte[] data = rawResponse.getData();
    		// An empty body is treated like no body, so the JSONObject constructor never receives
    		// an empty string, which it would reject.
    		final String jsonString = ((data != null) && (data.length > 0)) ? new String(data) : null;
    		final JSONObject json = (jsonString != null) ? new JSONObject(jsonString) : null;
    		
    		if (json != null) {
    			// optString returns an empty string rather than null when "tab" is absent, so
    			// findByValue decides what that maps to.
    			String tabString = json.optString(JSON_KEY_TAB);
    			tab = PunchcardsTab.findByValue(tabString);
    		}
    	}

    	return new HttpResponse<>(rawResponse, tab);
    }

}
