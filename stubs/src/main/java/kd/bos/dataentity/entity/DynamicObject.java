/*
 * Stand-in for the platform's data object (kd.bos.dataentity.entity): property values by name, entry rows under
 * their entry key. "<ref>_id" reads the id held by the reference property "<ref>".
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        if (!values.containsKey(property) && property.endsWith("_id")) {
            Object ref = values.get(property.substring(0, property.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String property) {
        Object v = get(property);
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entryKey) {
        return (DynamicObjectCollection) values.computeIfAbsent(entryKey, k -> new DynamicObjectCollection());
    }
}
