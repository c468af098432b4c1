package net.obriro.sdk;

import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.RegisterParams;

import org.junit.After;
import org.junit.Before;

import server.ApiServer;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the server replacement on a free port and an ApiManager pointed at it, the way the app
 * hands its API host to the SDK (base URL, no version, status URL beside it).
 */
public abstract class ApiTestCase {

    protected ApiServer mServer;
    protected ApiManager mManager;

    @Before
    public void startServer() throws Exception {
        mServer = ApiServer.start(0);
        final String host = mServer.getBaseUrl();
        mManager = new ApiManager(host, "", host + "/status", "test-client", "test-secret",
                "Android", "15", "ObriRo", "5.0.0", "device-1", "Robolectric");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected UserSession register(final String email, final String password) throws Throwable {
        mManager.register(new RegisterParams().setEmail(email).setPassword(password).setNickname("Sam")
                .setLatitude(40.018).setLongitude(-105.278));
        final UserSession session = mManager.getUserSession();
        assertNotNull(session);
        return session;
    }
}
