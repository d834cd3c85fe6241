/* Stand-in for the platform's ORM utilities (kd.bos.dataentity.utils): copies of data objects. */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

public class OrmUtils {

    /** A copy of the object with copies of its entry rows; with clearPrimaryKey, the copies have no ids yet. */
    public static Object clone(DynamicObject obj, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = copy(obj, type, clearPrimaryKey);
        for (Map.Entry<String, EntityType> entry : ((EntityType) type).getEntries().entrySet()) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getKey())) {
                copy.getDynamicObjectCollection(entry.getKey()).add(copy(row, entry.getValue(), clearPrimaryKey));
            }
        }
        return copy;
    }

    private static DynamicObject copy(DynamicObject obj, IDataEntityType type, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            copy.set(p.getName(), obj.get(p.getName()));
        }
        if (!clearPrimaryKey) {
            copy.set("id", obj.get("id"));
        }
        return copy;
    }
}
