/*
 * Shows the notification settings screen inside the menu-based base activity, logging a
 * VIEW_NOTIFICATION_SETTINGS event before the layout and localized title are set.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

public final class CBNotificationSettingsActivity extends CBBaseMenuActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_NOTIFICATION_SETTINGS));

        setContentView(R.layout.activity_notification_settings);
        setTitle(getString(R.string.KNotificationSettings));
    }
}
