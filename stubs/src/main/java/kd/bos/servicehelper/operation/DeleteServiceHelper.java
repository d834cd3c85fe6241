/* Stand-in for the platform's delete service (kd.bos.servicehelper.operation): deletes objects with their entry rows. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.create().delete((MainEntityType) type, pks);
    }
}
