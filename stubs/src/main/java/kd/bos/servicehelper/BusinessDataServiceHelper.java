/* Stand-in for the platform's business data service (kd.bos.servicehelper): objects of the stand-in database. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /** The object of that id with its entry rows, or null. Nothing is cached: the database is in memory. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return ORM.create().queryOne(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The object of that id of the type, with its entry rows, or null. */
    public static DynamicObject loadSingle(Object pk, EntityType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    /** The objects of those ids of the type that exist. */
    public static DynamicObject[] load(Object[] pks, EntityType type) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }
}
