/* Stand-in for the platform's query service (kd.bos.servicehelper): queries on the stand-in database. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    /** Whether an object of that id of the entity exists. */
    public static boolean exists(String entityName, Object pk) {
        return ORM.create().queryOne(entityName, new QFilter[]{new QFilter("id", "=", pk)}) != null;
    }
}
