/*
 * Handles the alarm set by scheduleCleanup by running the cache manager's TTL cleanup; it does not
 * schedule another alarm.
 */
package net.obriro.android.api.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CBCleanCacheAlarmReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		CBCacheManager.getInstance().cleanUp(); 
	}

}
