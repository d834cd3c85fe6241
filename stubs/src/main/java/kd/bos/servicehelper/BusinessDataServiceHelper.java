/* Stand-in for the platform's business data service (kd.bos.servicehelper): objects of the stand-in database. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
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
}
