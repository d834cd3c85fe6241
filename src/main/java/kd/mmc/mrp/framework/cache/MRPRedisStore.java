package kd.mmc.mrp.framework.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key-value store of one run, kept in process: plain values and hashes (field to value), each by key.
 * Hashes keep their fields in insertion order.
 */
public class MRPRedisStore {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /**
     * Each hash is a synchronized map, so single puts and gets take the hash's own lock.
     */
    private final Map<String, Map<String, Object>> hashes = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object mapGet(String key, String field) {
        Map<String, Object> hash = hashes.get(key);
        return hash == null ? null : hash.get(field);
    }

    public void mapSet(String key, String field, Object value) {
        hash(key).put(field, value);
    }

    public void mapMSet(String key, Map<String, ?> fieldValues) {
        hash(key).putAll(fieldValues);
    }

    /** A copy of the hash, or null when it holds nothing. */
    public Map<String, Object> mapGetAll(String key) {
        Map<String, Object> hash = hashes.get(key);
        if (hash == null) {
            return null;
        }
        // Copying iterates the hash, which a synchronized map needs its lock for; without it a
        // concurrent mapSet could break the copy.
        synchronized (hash) {
            // An empty hash reads as null, the same as a missing one.
            return hash.isEmpty() ? null : new LinkedHashMap<>(hash);
        }
    }

    private Map<String, Object> hash(String key) {
        return hashes.computeIfAbsent(key, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
