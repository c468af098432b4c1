package net.obriro.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.android.internal.util.XmlUtils;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.service.CBFirebaseMessagingService;
import net.obriro.android.startup.CBStartupManager;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.LoginParams;
import net.obriro.sdk.requests.params.RegisterParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Shared test helper: the server replacement on a free port with the app pointed at it, a device
 * whose location is on and allowed, the wait for the app's startup sequence, a signed-in user,
 * following the activities the app starts, and push messages as FCM delivers them.
 *
 * Test classes run with AppTestRunner. The app reads its API host once, when CBApiManager is
 * created during CBApplication.onCreate, so startServer() belongs in a @BeforeClass (it runs
 * before Robolectric creates the application). The app keeps singletons, so each test class runs
 * in its own JVM (see pom.xml) and holds one test of the app's start.
 */
public final class TestApp {

    /** Boulder, Colorado: inside the server replacement's seed market. */
    public static final double LATITUDE = 40.018;
    public static final double LONGITUDE = -105.278;

    private static final long TIMEOUT_MS = 60000L;

    private TestApp() {}

    /**
     * Starts the server replacement on a free port and points the app's API host at it.
     */
    public static ApiServer startServer() throws Exception {
        final ApiServer server = ApiServer.start(0);
        System.setProperty(CBApiManager.PROPERTY_API_HOST, server.getBaseUrl());
        return server;
    }

    /**
     * Grants the location permissions and switches location on (see switchLocationOn).
     */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        switchLocationOn();
    }

    /**
     * Switches location on in the device settings and reports a fix at the seed market.
     */
    public static void switchLocationOn() {
        final LocationManager locationManager =
                (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveDevice(LATITUDE, LONGITUDE, 10f);
    }

    /** The device reports a GPS fix, taken now, at the given place and accuracy (meters). */
    public static void moveDevice(double latitude, double longitude, float accuracy) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Waits until the startup sequence that CBApplication runs on its worker thread is done.
     */
    public static void awaitStartup() throws InterruptedException {
        // Creates the application (and so starts the sequence) when it is created lazily
        RuntimeEnvironment.getApplication();
        final CountDownLatch latch = new CountDownLatch(1);
        CBStartupManager.getInstance().addStartupListener(new CBStartupManager.OnStartupListener() {
            @Override
            public void onStartupComplete() {
                latch.countDown();
            }
        });
        if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("The startup sequence did not complete");
        }
    }

    /**
     * Signs the user in through the app's API manager (creating the account on the server
     * replacement first when it is new), which keeps the session as a sign-in screen does.
     */
    public static UserSession signIn(String email, String password) throws Throwable {
        return signIn(CBApiManager.getInstance(), email, password);
    }

    private static UserSession signIn(ApiManager apiManager, String email, String password) throws Throwable {
        final HttpResponse<?> registered = apiManager.register(new RegisterParams().setEmail(email).setPassword(password)
                .setNickname(email.substring(0, email.indexOf('@'))).setLatitude(LATITUDE).setLongitude(LONGITUDE));
        if (registered.getCode() != HttpURLConnection.HTTP_CREATED && registered.getCode() != HttpURLConnection.HTTP_OK) {
            apiManager.login(new LoginParams().setEmail(email).setPassword(password).setLatitude(LATITUDE).setLongitude(LONGITUDE));
        }
        final UserSession session = apiManager.getUserSession();
        if (session == null) {
            throw new AssertionError("Could not sign " + email + " in");
        }
        return session;
    }

    /**
     * For a test class marked @LazyApplication(LazyLoad.ON), before anything creates the
     * application: signs the user in against the server replacement (creating the account when it
     * is new) and leaves the session where the app keeps it, as an earlier run of the app would
     * have. The app then starts with a stored user session.
     */
    public static UserSession storeSignedInUser(String email, String password) throws Throwable {
        final String host = System.getProperty(CBApiManager.PROPERTY_API_HOST);
        final ApiManager apiManager = new ApiManager(host, "", host + "/status", "test-client", "test-secret",
                "Android", "15", "ObriRo", "1.0", null, "Robolectric");
        signIn(apiManager, email, password);
        // CBPreferencesManager's key in the app's preferences file, which Robolectric keeps in the
        // package's data directory under this name
        final File preferences = RuntimeEnvironment.getTempDirectory().createIfNotExists("net.obriro.android-dataDir")
                .resolve("shared_prefs").resolve("net.obriro.android.xml").toFile();
        preferences.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(preferences)) {
            XmlUtils.writeMapXml(Collections.singletonMap("USER_SESSION", apiManager.getUserSession().toJSONObject().toString()), out);
        }
        return apiManager.getUserSession();
    }

    /**
     * The next activity the app starts, waiting (and running the main looper) while the app's
     * worker thread gets there; null when none is started in time.
     */
    public static Intent nextStartedActivity(long timeoutMs) {
        final android.app.Application application = RuntimeEnvironment.getApplication();
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null || System.currentTimeMillis() > end) {
                return intent;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /**
     * Creates, starts and resumes the activity that the intent names, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> activityClass =
                (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Delivers a push message to the app's messaging service, with its data as FCM hands it over.
     */
    public static void push(String source, String message, String target) {
        Robolectric.buildService(CBFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("source", source).putExtra("message", message).putExtra("target", target))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
