package net.obriro.android;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores bundles under numeric ids so that a plain long can stand in for a bundle in an Intent.
 * Entries stay until unregisterBundle removes them.
 */
public final class CBBundleRegistry {
    private final Map<Long, Bundle> mBundleRegistry;
    private static final AtomicLong REGISTRY_ID_GENERATOR = new AtomicLong();

    private CBBundleRegistry() {
        mBundleRegistry = new HashMap<>();
    }

    public static final CBBundleRegistry getInstance() {
        return CBBundleRegistry.SingletonHolder.INSTANCE;
    }

    public synchronized long registerBundle(Bundle bundle) {
        // Ids start at 1 and only grow, so 0 is never issued.
        long id = CBBundleRegistry.REGISTRY_ID_GENERATOR.incrementAndGet();
        mBundleRegistry.put(id, bundle);

        return id;
    }

    public synchronized Bundle unregisterBundle(long id) {
        // Returns null for an unknown id or one already removed.
        return mBundleRegistry.remove(id);
    }

    private static final class SingletonHolder {
        private static final CBBundleRegistry INSTANCE = new CBBundleRegistry();
    }
}
