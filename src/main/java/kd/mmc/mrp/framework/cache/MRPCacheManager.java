package kd.mmc.mrp.framework.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The cache of the runs: string values (mostly JSON) by key, and groups of them by sub id, in each run's store.
 */
public class MRPCacheManager {
    private static final MRPCacheManager INST = new MRPCacheManager();
    private static final Map<String, MRPRedisStore> STORES = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    public static MRPRedisStore getDStore(String mrpContextId) {
        return STORES.computeIfAbsent(mrpContextId, k -> new MRPRedisStore());
    }

    /** Drops everything cached for the run. */
    public static void clearCache(IMRPEnvProvider ctx) {
        STORES.remove(ctx.getMRPContextId());
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        getDStore(ctx.getMRPContextId()).set(key, value);
    }

    /** The value, or null when none was put. */
    public String getData(IMRPEnvProvider ctx, String key) {
        return (String) getDStore(ctx.getMRPContextId()).get(key);
    }

    public void putSubData(IMRPEnvProvider ctx, String subId, String key, String value) {
        getDStore(ctx.getMRPContextId()).mapSet(subId, key, value);
    }

    public String getSubData(IMRPEnvProvider ctx, String subId, String key) {
        return (String) getDStore(ctx.getMRPContextId()).mapGet(subId, key);
    }

    /** The group's values by key, in the order they were put, or null when the group is empty. */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String subId) {
        Map<String, Object> hash = getDStore(ctx.getMRPContextId()).mapGetAll(subId);
        if (hash == null) {
            return null;
        }
        Map<String, String> group = new LinkedHashMap<>();
        hash.forEach((k, v) -> group.put(k, (String) v));
        return group;
    }
}
