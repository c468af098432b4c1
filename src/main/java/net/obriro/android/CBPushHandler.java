/*
 * Turns incoming push events into either a posted system notification or a silent deep-link
 * navigation, chosen by the "source" extra of the push intent. A single shared instance registers
 * one listener with the event manager in initialize() and removes it in uninitialize(), so pushes
 * reach handleEvent only between those two calls. For a visible push, the message and target are
 * wrapped in an intent for CBNotificationActivity, which carries a nested forward intent, and
 * posted through NotificationManager. For a silent push, an app-scheme target goes straight to the
 * deep-link manager. A counter that lives across calls gives each notification its own id.
 */
package net.obriro.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.util.SafeComparator;

import java.util.Locale;

import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBPushEvent;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;

/**
 * This component listen to the {@link CBPushEvent} and generate notification to user
 * based on the "source" and "target" values.
 */
public final class CBPushHandler
{
    /**
     * Values of the "source" extra. Any source other than these two is ignored by onPushEvent.
     */
    public final static String PUSH_SOURCE_OBRIRO = "obriro";
    public final static String PUSH_SOURCE_OBRIRO_SILENT = "obriro-silent";
    /**
     * Keys read from the extras bundle of the push intent.
     */
    public final static String PUSH_EXTRA_TARGET = "target";
    public final static String PUSH_EXTRA_MESSAGE = "message";
    public final static String PUSH_EXTRA_SOURCE = "source";

    private final Context mContext;

    private final CBEventManager mEventManager;
    /**
     * Kept in a field so that the same listener object is passed to both registerListener and
     * unregisterListener.
     */
    private final EventListener mEventListener = new EventListener() { @Override public final void onEvent(Event event) { handleEvent(event); } };
    /**
     * Subscribed event types, passed unchanged to both register and unregister.
     */
    private final static Class<? extends Event>[] EVENTS = new Class[] { CBPushEvent.class };

    /**
     * Incremented before use, so the first notification gets id 1. The value serves as the
     * notification id, the PendingIntent request code and the number in the feed URI.
     */
    private int mNotificationId = 0;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization guarantees it is built once.
     */
    private static final class SingletonHolder
    {
        private static final CBPushHandler INSTANCE = new CBPushHandler();
    }

    /**
     * Needs CBApplication.getInstance() to return the application by the time getInstance is first
     * called.
     */
    private CBPushHandler()
    {
        mContext            = CBApplication.getInstance();
        mEventManager       = CBEventManager.getInstance();
    }

    public final static CBPushHandler getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public final void initialize()
    {
        mEventManager.registerListener(mEventListener, EVENTS);
    }

    public final void uninitialize()
    {
        mEventManager.unregisterListener(mEventListener, EVENTS);
    }

    private final void showNotification(String message, String target)
    {
        // Incremented first, so every notification in this run gets a new id that has not been
        // used yet.
        mNotificationId++;

        Intent notificationIntent = new Intent(mContext, CBNotificationActivity.class);
        notificationIntent.putExtra("EXTRA_MESSAGE", message);
        notificationIntent.putExtra("EXTRA_TARGET", target);
        notificationIntent.putExtra("EXTRA_SOURCE", CBNotificationActivity.Source.PUSH_MESSAGE);

        Intent forwardActivityIntent = null;
        // A non-empty target without the app scheme leaves forwardActivityIntent null, and
        // CBNotificationActivity then gets a null forward intent.
        if (StringUtil.length(target) > 0)
        {
            /* navigate to target Activity selected to be launched by the push notification */
            if (target.startsWith(CBDeepLink.APPLICATION_SCHEME))
            {
                forwardActivityIntent = new Intent(mContext, CBApplicationSchemaActivity.class);
                forwardActivityIntent.setData(Uri.parse(target));
            }
        }
        else
        {
            /* no target given, navigate to the feed */
            forwardActivityIntent = new Intent(mContext, CBFeedActivity.class);
            // Locale.US keeps the digits ASCII on any device locale. For example, the third push
            // yields "<scheme>://notification/3".
            forwardActivityIntent.setData(Uri.parse(String.format(Locale.US, "%1$s://notification/%2$d", CBDeepLink.APPLICATION_SCHEME, mNotificationId)));
        }

        notificationIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", forwardActivityIntent);

        // FLAG_UPDATE_CURRENT makes a matching PendingIntent take on the extras of the newest
        // intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // Apps that target Android 12 (S) must state mutability, and here the intent is made
            // immutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The notification's own id as request code: intents that differ only in their extras
        // would otherwise share one PendingIntent, and each push would rewrite the earlier ones.
        PendingIntent pushIntent = PendingIntent.getActivity(mContext, mNotificationId, notificationIntent, flags);

        NotificationCompat.Builder mBuilder;

        // Before O there are no channels, so the single-argument builder is used. From O on, the
        // notification goes to "DEFAULT_CHANNEL", which must already exist for it to show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        else
        {
            mBuilder = new NotificationCompat.Builder(mContext, "DEFAULT_CHANNEL");
        }

        mBuilder
            .setSmallIcon(R.drawable.icon_notification)
            .setColor(CompatUtils.Resources.getColor(mContext.getResources(), R.color.KNotification))
            .setContentTitle(mContext.getString(R.string.KApplicationName))
            .setContentText(message)
            .setContentIntent(pushIntent)
            .setTicker(message)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true);

        // BigTextStyle lets the expanded notification show the full message instead of one
        // truncated line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id differs on each call, pushes stack as separate notifications rather than
        // replacing one another.
        manager.notify(mNotificationId, mBuilder.build());
    }

    private final void handleEvent(Event event)
    {
        if (event instanceof CBPushEvent)
        {
            onPushEvent((CBPushEvent)event);
        }
    }

    private final void onPushEvent(CBPushEvent event)
    {
        Intent pushIntent = event.pushIntent;
        // A null intent or an empty extras bundle makes the push a no-op.
        Bundle dataBundle = pushIntent != null ? pushIntent.getExtras() : null;
        if (dataBundle != null && !dataBundle.isEmpty())
        {
            String source = dataBundle.getString(PUSH_EXTRA_SOURCE);

            if (SafeComparator.STRING.compare(source, PUSH_SOURCE_OBRIRO) == 0)
            {
                /* post notification to user */
                String message = dataBundle.getString(PUSH_EXTRA_MESSAGE);
                String target  = dataBundle.getString(PUSH_EXTRA_TARGET);
                showNotification(message, target);
            }
            else
            if (SafeComparator.STRING.compare(source, PUSH_SOURCE_OBRIRO_SILENT) == 0)
            {
                /* navigate to target without user being notified */
                String target = dataBundle.getString(PUSH_EXTRA_TARGET);
                // Only a non-empty target that starts with the app scheme is navigated. Any other
                // target is dropped without notifying the user.
                if (StringUtil.length(target) > 0)
                {
                    if (target.startsWith(CBDeepLink.APPLICATION_SCHEME))
                    {
                        CBDeepLinkManager.getInstance().handle(mContext, Uri.parse(target), true);
                    }
                }
            }
        }
    }
}
