package net.obriro.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import server.ApiServer;

/**
 * README's start command (not a test: surefire's default includes do not match it). With the
 * server replacement running, it builds the app from its manifest under Robolectric
 * (CBApplication, then the launcher activity), follows the activities the app starts to the first
 * real screen, and prints each screen reached with the texts it shows. With
 * -Dstart.user=email:password the app starts with that user signed in, as after an earlier run (the
 * account is created on the server replacement when it is new).
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartApp {

    private static final int MAX_SCREENS = 12;
    private static final long NEXT_SCREEN_TIMEOUT_MS = 5000L;

    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestApp.startServer();
        System.out.println("Server replacement at " + sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void start() throws Throwable {
        // A fresh install has location on but not yet allowed; a returning user allowed it
        final String user = System.getProperty("start.user");
        if (user != null && user.indexOf(':') > 0) {
            TestApp.storeSignedInUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            System.out.println("Signed in as " + user.substring(0, user.indexOf(':')));
            TestApp.allowLocation();
        } else {
            TestApp.switchLocationOn();
        }

        final android.app.Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        System.out.println("Application: " + application.getClass().getName());

        for (int screens = 0; intent != null && screens < MAX_SCREENS; screens++) {
            final Activity activity;
            try {
                activity = TestApp.start(intent);
            } catch (Throwable t) {
                System.out.println("== " + intent.getComponent().getShortClassName() + " could not be shown: " + t);
                break;
            }
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
            intent = TestApp.nextStartedActivity(NEXT_SCREEN_TIMEOUT_MS);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView)view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
