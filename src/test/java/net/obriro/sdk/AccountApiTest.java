/*
 * Runs ApiManager's account calls against the server that ApiTestCase starts: getting a client
 * session, logging a registered user back in, and refusing a wrong password.
 */
package net.obriro.sdk;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.LoginParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountApiTest extends ApiTestCase {

    @Test
    public void authenticateGetsAClientToken() throws Throwable {
        final HttpResponse<ApiSession> response = mManager.authenticate();

        assertEquals(HttpURLConnection.HTTP_OK, response.getCode());
        // The test relies on authenticate() leaving its session on the manager, where it is read
        // back.
        final ApiSession session = mManager.getApiSession();
        assertTrue(session.getAccessToken().length() > 0);
        assertTrue(session.isValid());
    }

    @Test
    public void registeredUserLogsInAgain() throws Throwable {
        register("sam@example.org", "s3cret pass");
        // register() leaves a user session on the manager; logging out first makes the login below
        // start from none.
        mManager.logout();

        final HttpResponse<UserSession> response = mManager.login(new LoginParams()
                .setEmail("sam@example.org").setPassword("s3cret pass"));

        assertEquals(HttpURLConnection.HTTP_OK, response.getCode());
        final UserSession session = mManager.getUserSession();
        assertTrue(session.isValid());
        assertEquals("sam@example.org", session.getUserDetails().getEmail());
    }

    @Test
    public void wrongPasswordIsRefused() throws Throwable {
        register("sam@example.org", "s3cret pass");
        mManager.logout();

        final HttpResponse<UserSession> response = mManager.login(new LoginParams()
                .setEmail("sam@example.org").setPassword("guess"));

        assertNotEquals(HttpURLConnection.HTTP_OK, response.getCode());
        // A refused login gives no response object. Because of the logout above, it also leaves
        // the manager with no user session at all.
        assertNull(response.getObject());
        assertNull(mManager.getUserSession());
    }
}
