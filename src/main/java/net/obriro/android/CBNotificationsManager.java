/*
 * Sets up the app's default notification channel and reports whether notifications can reach the
 * user. initialize creates that channel on Android O and later. areOsNotificationsEnabled combines
 * the app-wide switch with the channel's importance.
 */
package net.obriro.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class CBNotificationsManager {
    public static final String CHANNEL_ID_DEFAULT = "DEFAULT_CHANNEL";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    private CBNotificationsManager() {
        mContext = CBApplication.getInstance();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static final CBNotificationsManager getInstance() {
        return CBNotificationsManager.SingletonHolder.INSTANCE;
    }

    public void initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The check makes repeated initialize calls do nothing once the channel exists; the
            // channel name comes from R.string.KDefault.
            if (null == mNotificationManager.getNotificationChannel(CHANNEL_ID_DEFAULT)) {
                NotificationChannel defaultNotificationChannel = new NotificationChannel(CHANNEL_ID_DEFAULT
                        , mContext.getString(R.string.KDefault), NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(defaultNotificationChannel);
            }
        }
    }

    /**
     * Below Android N there is no API for the app-wide setting, so it reports true. From O on, a
     * default channel set to IMPORTANCE_NONE turns an enabled result into false, while a missing
     * channel leaves the app-wide answer as it is.
     */
    public boolean areOsNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean enabled = mNotificationManager.areNotificationsEnabled();

            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel defaultNotificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID_DEFAULT);
                if (defaultNotificationChannel != null) {
                    enabled = NotificationManager.IMPORTANCE_NONE != defaultNotificationChannel.getImportance();
                }
            }

            return enabled;
        }

        return true;
    }

    private static final class SingletonHolder {
        private static final CBNotificationsManager INSTANCE = new CBNotificationsManager();
    }
}
