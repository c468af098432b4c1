package net.obriro.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import net.obriro.android.activity.CBFeedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for links: the intent the system delivers for a link, and following the screens
 * that the app starts from it.
 */
public final class Links {

    private Links() {}

    /** A VIEW intent for the link, addressed to the activity whose intent filter takes it (as the system resolves it). */
    public static Intent view(String link) {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("No activity takes " + link);
        }
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Starts the activity of the intent, then each one that the app starts next, until it starts
     * one of the target class: returns that intent (not started), or null when the app stops
     * starting activities first. The feed is only created and started, which is when a link
     * waiting for a signed-in screen runs.
     */
    @SuppressWarnings("unchecked")
    public static Intent follow(Intent intent, Class<? extends Activity> target) throws ClassNotFoundException {
        final Application application = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 10 && intent != null; i++) {
            if (target.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            final Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
            if (activityClass == CBFeedActivity.class) {
                Robolectric.buildActivity(activityClass, intent).create().start();
                intent = shadowOf(application).getNextStartedActivity();
            } else {
                Robolectric.buildActivity(activityClass, intent).setup();
                intent = TestApp.nextStartedActivity(3000);
            }
        }
        return null;
    }
}
