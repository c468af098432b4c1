package net.obriro.android.startup;

import com.calrebex.android.util.SafeComparator;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.util.StringUtil;

public final class CBFlushCacheTask
extends CBStartupTask {

    /**
     * One week in milliseconds: 7*24*60*60*1000 = 604800000, which still fits in int arithmetic
     * before widening to long.
     */
    private static final long CACHE_TTL = 7*24*60*60*1000; // 1w

    @Override
    protected final boolean execute() {
        long now = System.currentTimeMillis();
        CBPreferencesManager pm = CBPreferencesManager.getInstance();
        CBConfigsManager cm = CBConfigsManager.getInstance();
        CBApiManager apiManager = CBApiManager.getInstance();
        boolean shouldFlush = false;
        // force_flush
        String actual, expected = cm.getString("cache_force_flush", null);
        // A force flush happens only when the config value is non-empty and differs from the
        // stored one. The new value is stored after a successful flush, so each distinct value
        // forces at most one successful flush.
        if (StringUtil.length(expected) > 0) {
            actual = pm.getCacheForceFlushTimestamp();
            if (SafeComparator.STRING.compare(actual, expected) != 0) {
                shouldFlush = true;
            }
        }
        // stale
        if (! shouldFlush) {
            long last = pm.getCacheFlushTimestamp();
            // Long.MIN_VALUE counts as never flushed. Otherwise a flush is due once more than a
            // week has passed, e.g. after 8 days but not after 6.
            if ((last == Long.MIN_VALUE) || ((last + CACHE_TTL) < now)) {
                shouldFlush = true;
            }
        }
        if (shouldFlush) {
            // The flush result becomes the task result, so a failed flush is retried by the
            // startup manager.
            boolean flushed = apiManager.flushCache();
            if (flushed && (StringUtil.length(expected) > 0)) {
                pm.setCacheForceFlushTimestamp(expected);
            }
            return flushed;
        }
        return true;
    }
}
