/*
 * Asks the user to enable notifications for the app, with two localized buttons that share one
 * click listener dispatching by view id. The positive button opens the system notification
 * settings for this package. The negative button stores the current application version in
 * preferences as the notification-services last-shown version. Both paths then finish the
 * activity, and only the negative path writes that preference, so a positive tap leaves it as it
 * was.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;

public final class CBNotificationServicesActivity extends Activity {

    /**
     * One listener serves both buttons; any other view id falls through the switch and does
     * nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            int viewId = v.getId();

            switch (viewId) {
                case R.id.button_negative:
                    onNegativeButtonClicked();
                    break;
                case R.id.button_positive:
                    onPositiveButtonClicked();
                    break;
            }
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_services);

        // Every visible text on this screen comes from the localization manager by key, not from
        // Android string resources.
        CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();

        ((TextView)findViewById(R.id.text_title)).setText(localizationManager.getString("notification_settings_title_4_7_2"));
        ((TextView)findViewById(R.id.text_description)).setText(localizationManager.getString("notification_settings_description_4_7_2"));

        Button positiveButton = (Button)findViewById(R.id.button_positive);
        positiveButton.setText(localizationManager.getString("notification_settings_button_device_4_7_2"));
        positiveButton.setOnClickListener(mClickListener);

        Button negativeButton = (Button)findViewById(R.id.button_negative);
        negativeButton.setText(localizationManager.getString("notification_settings_button_home_4_7_2"));
        negativeButton.setOnClickListener(mClickListener);
    }

    private void onPositiveButtonClicked() {
        try {
            Intent notificationSettingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package extra scopes the settings screen to this app rather than to the
            // device-wide notification list.
            notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()); // open this application's notification settings
            notificationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         // start settings outside of our activity stack
            notificationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);       // settings activity is not kept in the history stack
            notificationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);     // notification settings shouldn't be part of recent tasks
            startActivity(notificationSettingsIntent);
        }
        catch (ActivityNotFoundException error) {
            Log.e(CBApplication.LOG_TAG, error.getMessage(), error);
        }

        finish();
    }

    private void onNegativeButtonClicked() {
        CBApplication application = (CBApplication)CBApplication.getInstance();
        CBPreferencesManager preferencesManager = CBPreferencesManager.getInstance();

        // The version is written before finishing, so it is stored even though the activity closes
        // immediately afterwards.
        preferencesManager.setNotificationServicesLastShownVersion(application.version);

        finish();
    }
}
