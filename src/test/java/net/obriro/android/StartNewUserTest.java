/*
 * Follows a first start without a session through the launcher, CBRootActivity and onboarding,
 * grants the location permission when asked, and checks that the choice screen's two buttons lead
 * to account creation and sign-in. Each step starts the intent that the previous screen itself
 * started, read with TestApp.nextStartedActivity, so the test follows the app's own routing rather
 * than opening screens directly.
 */
package net.obriro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import net.obriro.android.activity.CBAuthenticationChoiceActivity;
import net.obriro.android.activity.CBCreateAccountActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.activity.CBSignInAccountActivity;
import net.obriro.android.testing.AppTestRunner;
import net.obriro.android.testing.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * A first start: the launcher routes a user without a session to onboarding, whose location page
 * asks for the permission and then leads to the choice between creating an account and signing in.
 */
@RunWith(AppTestRunner.class)
public class StartNewUserTest {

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
    public void newUserIsOnboardedToTheChoiceBetweenSigningInAndCreatingAnAccount() throws Throwable {
        // Location is switched on but not yet allowed, so onboarding has to show its location page
        // and ask for the permission.
        TestApp.switchLocationOn();
        final android.app.Application application = RuntimeEnvironment.getApplication();

        TestApp.start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        // The launcher's forward to the root screen gets a 10 second wait; the later steps wait 1
        // second each.
        final Intent root = TestApp.nextStartedActivity(10000);
        assertEquals(CBRootActivity.class.getName(), root.getComponent().getClassName());
        TestApp.start(root);
        final Activity onboarding = TestApp.start(TestApp.nextStartedActivity(1000));
        assertEquals(CBOnboardingActivity.class, onboarding.getClass());

        // The location page, then the system's permission prompt, answered with "allow"
        final Button allow = onboarding.findViewById(R.id.button_action);
        assertEquals(onboarding.getString(R.string.KContinue), allow.getText().toString());
        // The click only requests the permission, and Robolectric records that request without
        // showing a system prompt. The test then grants the same permissions to the application
        // and delivers the result itself.
        allow.performClick();
        final String[] permissions = shadowOf(onboarding).getLastRequestedPermission().requestedPermissions;
        shadowOf(application).grantPermissions(permissions);
        // The request code is read back from the recorded request, so onboarding receives the same
        // code it sent.
        onboarding.onRequestPermissionsResult(shadowOf(onboarding).getLastRequestedPermission().requestCode,
                permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        final Activity choice = TestApp.start(TestApp.nextStartedActivity(1000));
        assertEquals(CBAuthenticationChoiceActivity.class, choice.getClass());
        final TextView createAccount = choice.findViewById(R.id.button_create_account);
        final TextView signIn = choice.findViewById(R.id.button_sign_in);
        assertEquals(choice.getString(R.string.KCreateAccount), createAccount.getText().toString());
        assertEquals(choice.getString(R.string.KSignIn), signIn.getText().toString());

        // Both buttons are clicked on the same choice screen, and each click's started intent is
        // checked before the next click.
        createAccount.performClick();
        assertEquals(CBCreateAccountActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
        signIn.performClick();
        assertEquals(CBSignInAccountActivity.class.getName(), TestApp.nextStartedActivity(1000).getComponent().getClassName());
    }
}
