/* Stand-in for the platform's save service (kd.bos.servicehelper.operation): inserts or replaces the objects. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        ORM.create().save(objs);
        return objs;
    }
}
