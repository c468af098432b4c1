/*
 * Shows a prompt asking the user to update the app, with an accept button and a later button. The
 * constructor reads the configured daily attempt limit and works out which showing of the current
 * day this is. onCreateView fills in the localized texts and stores that count, the time and the
 * session number in preferences. Accept logs an event, opens this package's store page (in the
 * Play Store app when it is installed, otherwise on the web) and then notifies the listener. Later
 * and back log the same event type with a different action and then notify the listener.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.EventType;

public final class CBQueryApplicationUpdateFragment extends CBBaseFragment {

    private static final String EVENT_PROPERTY_CONFIG_ATTEMPTS_PER_DAY = "config_attempts_per_day";
    private static final String EVENT_PROPERTY_CURRENT_ATTEMPT = "current_attempt";
    private static final String EVENT_PROPERTY_USER_ACTION = "user_action";
    private static final String EVENT_PROPERTY_VALUE_ACCEPT = "accept";
    private static final String EVENT_PROPERTY_VALUE_LATER = "later";

    private CBLocalizationManager mLocalizationManager;
    private CBConfigsManager mConfigsManager;
    private CBPreferencesManager mPreferencesManager;
    /**
     * Configured number of daily attempts; this class only reports it in logged events.
     */
    private int mApplicationUpdateQueryDailyAttemptsConfig;
    /**
     * One-based number of this showing within the current day, counting this one.
     */
    private int mApplicationUpdateQueryDailyDisplayCount;
    private Listener mListener;

    private static final String PLAY_STORE_URI_FORMAT =
            "market://details?id=%1$s";
    private static final String PLAY_STORE_WEB_URI_FORMAT =
            "https://play.google.com/store/apps/details?id=%1$s";

    public CBQueryApplicationUpdateFragment() {
        mLocalizationManager = CBLocalizationManager.getInstance();
        mConfigsManager = CBConfigsManager.getInstance();
        mPreferencesManager = CBPreferencesManager.getInstance();

        // Read once, when the fragment is constructed.
        mApplicationUpdateQueryDailyAttemptsConfig =
                mConfigsManager.getInt("app_needs_update_attempts_per_day");
        Date lastDisplayDate = mPreferencesManager.getApplicationUpdateQueryLastShown();
        // Never shown, or last shown on an earlier day, starts again at 1. If it was shown twice
        // earlier today, the stored count is 2 and this showing is 3.
        if (lastDisplayDate == null) {
            mApplicationUpdateQueryDailyDisplayCount = 1;
        } else {
            // DateUtils.isToday compares against the device's current day, so the count resets at
            // local midnight.
            boolean sameDay = DateUtils.isToday(lastDisplayDate.getTime());
            if (!sameDay) {
                mApplicationUpdateQueryDailyDisplayCount = 1;
            } else {
                int lastDisplayCount = mPreferencesManager.getApplicationUpdateQueryDailyDisplayCount();
                // Only the field changes here; preferences are not written until onCreateView.
                mApplicationUpdateQueryDailyDisplayCount = ++lastDisplayCount;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_application_update, container, /* attachToRoot */ false);

        TextView textViewTitle = view.findViewById(R.id.text_title);
        textViewTitle.setText(mLocalizationManager.getString("app_needs_update_title"));

        TextView textViewDescription = view.findViewById(R.id.text_description);
        textViewDescription.setText(mLocalizationManager.getString("app_needs_update_description"));

        Button buttonPositive = view.findViewById(R.id.button_positive);
        Button buttonNeutral = view.findViewById(R.id.button_neutral);

        buttonPositive.setOnClickListener(mClickListener);
        buttonPositive.setText(mLocalizationManager.getString("app_needs_update_button_label_accept"));
        buttonNeutral.setOnClickListener(mClickListener);
        buttonNeutral.setText(mLocalizationManager.getString("app_needs_update_button_label_later"));

        // Record information about this display
        mPreferencesManager.setApplicationUpdateQueryDailyDisplayCount(mApplicationUpdateQueryDailyDisplayCount);
        // Writing at view creation means constructing the fragment alone does not count as a
        // showing. A view recreated on the same instance writes the same count again, because the
        // count was computed once in the constructor.
        mPreferencesManager.setApplicationUpdateQueryLastShown(Calendar.getInstance().getTime());

        // Records the session counter's value at the time of this showing.
        int currentSessionCount = mPreferencesManager.getUserSessionsCount();
        mPreferencesManager.setApplicationUpdateQueryLastShownSession(currentSessionCount);

        return view;
    }

    /**
     * Back is treated as Later and is logged with the action "later".
     */
    public void onBackPressed() {
        onNeutralButtonPressed();
    }

    /**
     * A field initializer, so it is set before the constructor body runs and before onCreateView
     * attaches it.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_positive:
                    onPositiveButtonPressed();
                    break;
                case R.id.button_neutral:
                    onNeutralButtonPressed();
                    break;
            }
        }
    };

    private void onPositiveButtonPressed() {
        CBLogger logger = CBLogger.getInstance();
        // Both buttons log this same event type; the user_action value, made the primary key,
        // tells them apart. For the third showing with a limit of 3, the event carries "3", "3"
        // and "accept".
        CBEvent event = new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS_PER_DAY,
                                String.valueOf(mApplicationUpdateQueryDailyAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT,
                                String.valueOf(mApplicationUpdateQueryDailyDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACCEPT)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION));

        logger.log(event);

        Activity activity = getActivity();
        // This app's own package name, so the store page opened is this app's listing.
        String appPackageName = activity.getPackageName();

        Intent playStoreMarketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(PLAY_STORE_URI_FORMAT, appPackageName)));
        ComponentName componentName = null;
        PackageManager pm = activity.getPackageManager();
        // Lists every activity that can handle the market URI. The loop stops at the first one
        // from the Play Store package, so the intent opens that app directly rather than another
        // store or a chooser.
        List<ResolveInfo> list = pm.queryIntentActivities(playStoreMarketIntent, 0);
        for (ResolveInfo info : list) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                componentName = new ComponentName(packageName, activityInfo.name);
                break;
            }
        }

        if (componentName != null) {
            playStoreMarketIntent.setComponent(componentName);

            // The store is started in its own task rather than on this app's back stack. If that
            // task already exists, it is reset as needed and cleared down to the store activity.
            playStoreMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreMarketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            playStoreMarketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(playStoreMarketIntent);
        } else {
            // Without the Play Store app, the web listing is opened by whichever activity handles
            // https links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(PLAY_STORE_WEB_URI_FORMAT, appPackageName))));
        }

        // The listener is notified only after the store has been launched; with no listener set,
        // the button just logs and launches.
        if (mListener != null) {
            mListener.onPositiveButtonPressed();
        }
    }

    private void onNeutralButtonPressed() {
        CBLogger logger = CBLogger.getInstance();
        CBEvent event = new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS_PER_DAY,
                                String.valueOf(mApplicationUpdateQueryDailyAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT,
                                String.valueOf(mApplicationUpdateQueryDailyDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_LATER)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION));

        logger.log(event);

        if (mListener != null) {
            mListener.onNeutralButtonPressed();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Hosts are called back after the event is logged and, for the positive button, after the
     * store has been launched.
     */
    public interface Listener {
        void onPositiveButtonPressed();
        void onNeutralButtonPressed();
    }
}
