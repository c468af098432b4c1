/*
 * Holds Intents in memory under unique long ids, so code that passes only a number can later fetch
 * or remove the Intent. Ids come from a static counter that starts after 0, so the first id is 1.
 * Entries stay until unregisterIntent removes them, and looking up or removing an unknown id
 * returns null.
 */
package net.obriro.android;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CBIntentRegistry {
    private final Map<Long, Intent> mIntentRegistry;
    private static final AtomicLong REGISTRY_ID_GENERATOR = new AtomicLong();

    private CBIntentRegistry() {
        mIntentRegistry = new HashMap<>();
    }

    public static final CBIntentRegistry getInstance() {
        return CBIntentRegistry.SingletonHolder.INSTANCE;
    }

    public long registerIntent(Intent intent) {
        long id = CBIntentRegistry.REGISTRY_ID_GENERATOR.incrementAndGet();
        mIntentRegistry.put(id, intent);

        return id;
    }

    public Intent unregisterIntent(long id) {
        return mIntentRegistry.remove(id);
    }

    public Intent getIntent(long id) {
        return mIntentRegistry.get(id);
    }

    private static final class SingletonHolder {
        private static final CBIntentRegistry INSTANCE = new CBIntentRegistry();
    }
}
