package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The reservations (msmod_reserve_record) the calculation makes and removes.
 */
public class ReserveUtil {
    private static final Log logger = LogFactory.getLog(ReserveUtil.class);
    private static final String RESERVE_RECORD = "msmod_reserve_record";

    /** Removes the reservations held on the bills of those ids, which the run deletes. */
    public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
        // No bills means nothing to remove: it returns before any query is run or any line is
        // logged.
        if (billIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        // Only the reservation ids are read here. The DataSet is closed before the delete below
        // runs.
        try (DataSet ds = ORM.create().queryDataSet("ReserveUtil", RESERVE_RECORD, "id", new QFilter[]{new QFilter("bal_id", "in", billIds)}, null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        ORM.create().delete(EntityMetadataCache.getDataEntityType(RESERVE_RECORD), ids.toArray());
        logger.info(String.format("run %s removed %s reservations of %s deleted bills", runLogNumber, ids.size(), billIds.size()));
    }

    /**
     * Saves the reservations the balance made, except those held on plan orders whose reservations are removed
     * ("entity-orderId"); the stored reservations of those orders are deleted. How many were saved.
     */
    public static int createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> records, Set<String> removePlanOrders) {
        EntityType type = MetadataServiceHelper.getDataEntityType(RESERVE_RECORD);
        Set<Long> removed = new HashSet<>();
        for (String key : removePlanOrders) {
            // The order id is the part after the last '-', e.g. "order-123" gives 123. A key with
            // no '-' is parsed whole, and a non-numeric id throws NumberFormatException.
            removed.add(Long.valueOf(key.substring(key.lastIndexOf('-') + 1)));
        }
        // The stored reservations of the removed orders are deleted before the new records are
        // saved.
        reserveRemoveByBillId(removed, ctx.getRunLogNumber());
        List<DynamicObject> saves = new ArrayList<>();
        for (Map<String, Object> record : records) {
            // The key is built as "bal_obj-bal_id", the same form as the entries of
            // removePlanOrders, so a record held on a removed order is never saved.
            if (removePlanOrders.contains(record.get("bal_obj") + "-" + record.get("bal_id"))) {
                continue;
            }
            DynamicObject reserve = (DynamicObject) type.createInstance();
            for (Map.Entry<String, Object> e : record.entrySet()) {
                // Keys that are not properties of the type are skipped by setDynamicObjValue.
                setDynamicObjValue(reserve, type, e.getKey(), e.getValue());
            }
            saves.add(reserve);
        }
        // All records are saved in one call. The count returned is the number of records less
        // those skipped.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        return saves.size();
    }

    /** A new id, unique over the run's data. */
    public static long getGlobeLongId() {
        return ID.genLongId();
    }

    /** Sets the property of that name, when the type has it, to the value converted to its type. */
    public static void setDynamicObjValue(DynamicObject bill, EntityType type, String key, Object value) {
        // The key is looked up among the type's properties. A key the type lacks leaves the object
        // unchanged.
        IDataEntityProperty prop = type.getProperties().get(key);
        if (prop != null) {
            bill.set(prop.getName(), MRPUtil.convert(value, prop));
        }
    }
}
