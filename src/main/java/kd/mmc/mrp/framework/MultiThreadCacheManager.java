package kd.mmc.mrp.framework;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Data a worker thread keeps for itself while it resolves an event.
 */
public class MultiThreadCacheManager {
    /**
     * Each thread gets its own map, so values set on one thread are never seen by another.
     */
    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> DATA = ThreadLocal.withInitial(() -> new EnumMap<>(MultiThreadCacheKey.class));

    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        DATA.get().put(key, value);
    }

    public static Object getCacheData(MultiThreadCacheKey key) {
        return DATA.get().get(key);
    }

    /** Frees this thread's data. */
    public static void releaseDataSet() {
        // Pool threads are reused; without this, the next event on the thread would see this
        // event's data.
        DATA.remove();
    }
}
