/*
 * Checks that a request the server refuses still gives a readable response: a 4xx code, no parsed
 * object, a JSON error body with at least one message in the raw data, and a JSON content type.
 * The request goes through mManager, inherited from ApiTestCase, with empty GetSavingsParams.
 */
package net.calrebex.android.http.executor;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiTestCase;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.requests.params.GetSavingsParams;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpRequestExecutorTest extends ApiTestCase {

    @Test
    public void refusedAnswerIsReadWithItsErrorBody() throws Throwable {
        // A user call with the client token but nobody signed in.
        final HttpResponse<List<OrganizationSavings>> response = mManager.getSavings(new GetSavingsParams());

        // Integer division keeps only the hundreds digit, so 401 or 403 give 4, while 200 or 500
        // fail the check.
        assertTrue(response.getCode() / 100 == 4);
        assertNull(response.getObject());
        final ResponseError error = new ResponseError(new JSONObject(new String(response.getData(), "UTF-8")));
        assertTrue(error.getErrors()[0].getMessage().length() > 0);
        // The header value may carry parameters such as a charset after a semicolon, so only the
        // part before the first semicolon is compared.
        assertEquals("application/json", response.getHeaders().get("content-type").split(";")[0]);
    }
}
