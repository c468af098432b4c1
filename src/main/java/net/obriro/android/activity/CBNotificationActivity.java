/*
 * Forwards a notification tap to its real destination. onCreate reads the forward intent and the
 * notification details from the launching intent, and onResume wraps that forward intent as
 * needed, starts it and finishes. With no user session, the forward intent is nested inside an
 * onboarding intent as its completion intent. When this activity is the task root, the result is
 * nested again inside a root-activity intent. The user therefore passes through the root activity
 * and onboarding first and reaches the target afterwards, and this activity never stays on the
 * back stack.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.api.CBApiManager;

public final class CBNotificationActivity extends Activity {

    public static final String EXTRA_FORWARD_ACTIVITY_INTENT = "EXTRA_FORWARD_ACTIVITY_INTENT";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_TARGET = "EXTRA_TARGET";
    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";

    private Intent mForwardActivityIntent;
    private String mMessage;
    private String mTarget;
    private Source mSource;

    public enum Source {
        PUSH_MESSAGE,
        LOCATION_REMINDER,
        COUPON_REMINDER,
        COLLECTION_REMINDER
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent callingIntent = getIntent();
        // Without a forward intent there is nothing to open, so the activity closes at once and
        // never reads the other extras.
        mForwardActivityIntent = (Intent)callingIntent.getParcelableExtra(EXTRA_FORWARD_ACTIVITY_INTENT);

        if (mForwardActivityIntent == null) {
            finish();
            return;
        }

        mMessage = callingIntent.getStringExtra(EXTRA_MESSAGE);
        mTarget = callingIntent.getStringExtra(EXTRA_TARGET);
        // Message, target and source are each null when their extra is absent; they are only
        // stored and exposed through the getters.
        mSource = (Source)callingIntent.getSerializableExtra(EXTRA_SOURCE);
    }

    @Override
    protected final void onResume() {
        super.onResume();

        Intent forwardActivityIntent = mForwardActivityIntent;
        CBApiManager apiManager = CBApiManager.getInstance();

        // Example: with no session and this activity at the task root, the final chain is root
        // activity, then onboarding, then the original forward intent.
        if (apiManager.getUserSession() == null) {
            Intent intent = new Intent(this, CBOnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(CBOnboardingActivity.EXTRA_COMPLETION_INTENT, forwardActivityIntent);

            forwardActivityIntent = intent;
        }

        if (isTaskRoot()) {
            Intent rootIntent = new Intent(this, CBRootActivity.class);
            rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Uses the literal key string, which equals this class's EXTRA_FORWARD_ACTIVITY_INTENT
            // value.
            rootIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", forwardActivityIntent);

            forwardActivityIntent = rootIntent;
        }

        startActivity(forwardActivityIntent);
        finish();
    }

    public final Intent getForwardActivityIntent() {
        return mForwardActivityIntent;
    }

    public final String getMessage() {
        return mMessage;
    }

    public final String getTarget() {
        return mTarget;
    }

    public final Source getSource() {
        return mSource;
    }
}
