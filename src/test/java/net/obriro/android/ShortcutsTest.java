/*
 * Signs a user in under Robolectric and checks that the app then publishes four dynamic shortcuts,
 * one with the id NEW. Tapping that shortcut must pass through CBApplicationSchemaActivity and
 * reach CBLocationsActivity. The ApiServer is started once before the class's test and stopped
 * after it.
 */
package net.obriro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.Links;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Signing in puts the app's shortcuts on the home screen; the New shortcut opens the new places
 * near the user.
 */
@RunWith(AppTestRunner.class)
public class ShortcutsTest {

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void homeScreenShortcutOpensItsScreen() throws Throwable {
        TestApp.allowLocation();
        TestApp.awaitStartup();
        final ShortcutManager shortcutManager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // No dynamic shortcut exists before sign-in, so the later count of four comes from signing
        // in.
        assertEquals(0, shortcutManager.getDynamicShortcuts().size());

        TestApp.signIn("noa@example.com", "secret123");
        ShortcutInfo newPlaces = null;
        // The shortcuts appear some time after signIn returns, so this polls every 20 ms for up to
        // 100 rounds, about two seconds, and stops once the NEW shortcut is found; the id is
        // compared ignoring case.
        for (int i = 0; i < 100 && newPlaces == null; i++) {
            Thread.sleep(20);
            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
                if ("NEW".equalsIgnoreCase(shortcut.getId())) {
                    newPlaces = shortcut;
                }
            }
        }
        assertEquals(4, shortcutManager.getDynamicShortcuts().size());

        // The tap is rebuilt from the shortcut's own intent: a view link for its data string that
        // carries the same extras; newPlaces is still null here if polling never found the
        // shortcut.
        final Intent tap = Links.view(newPlaces.getIntent().getDataString()).putExtras(newPlaces.getIntent());
        assertEquals(CBApplicationSchemaActivity.class.getName(), tap.getComponent().getClassName());
        final Intent locations = Links.follow(tap, CBLocationsActivity.class);
        assertNotNull(locations);
    }
}
