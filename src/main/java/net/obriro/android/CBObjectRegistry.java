/*
 * Stores arbitrary objects in memory under ids taken from a static counter, starting at 1.
 * getObject and unregisterObject look them up and return null for unknown ids, and entries stay
 * referenced until unregistered. The counter is separate from CBIntentRegistry's, so the two
 * registries can hand out the same number.
 */
package net.obriro.android;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CBObjectRegistry {
    private final Map<Long, Object> mObjectRegistry;
    private static final AtomicLong REGISTRY_ID_GENERATOR = new AtomicLong();

    private CBObjectRegistry() {
        mObjectRegistry = new HashMap<>();
    }

    public static final CBObjectRegistry getInstance() {
        return CBObjectRegistry.SingletonHolder.INSTANCE;
    }

    public long registerObject(Object object) {
        long id = CBObjectRegistry.REGISTRY_ID_GENERATOR.incrementAndGet();
        mObjectRegistry.put(id, object);

        return id;
    }

    public Object unregisterObject(long id) {
        return mObjectRegistry.remove(id);
    }

    public Object getObject(long id) {
        return mObjectRegistry.get(id);
    }

    private static final class SingletonHolder {
        private static final CBObjectRegistry INSTANCE = new CBObjectRegistry();
    }
}
