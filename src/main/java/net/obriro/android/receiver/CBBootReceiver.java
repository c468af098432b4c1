/*
 * Responds to a received broadcast only by writing one debug log line; it starts no work and keeps
 * no state.
 */
package net.obriro.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import net.obriro.android.CBApplication;

/**
 * BroadcastReceiver that logs device boot.
 *
 */
public class CBBootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs "CBBootReceiver - BOOT received" under the application log tag.
        Log.d(CBApplication.LOG_TAG, String.format("%1$s - BOOT received", CBBootReceiver.class.getSimpleName()));
    }
}
