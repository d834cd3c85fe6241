package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The reservations (msmod_reserve_record) the calculation makes and removes.
 */
public class ReserveUtil {
    private static final Log logger = LogFactory.getLog(ReserveUtil.class);
    private static final String RESERVE_RECORD = "msmod_reserve_record";

    /** Removes the reservations held on the bills of those ids, which the run deletes. */
    public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
        if (billIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("ReserveUtil", RESERVE_RECORD, "id", new QFilter[]{new QFilter("bal_id", "in", billIds)}, null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        ORM.create().delete(EntityMetadataCache.getDataEntityType(RESERVE_RECORD), ids.toArray());
        logger.info(String.format("run %s removed %s reservations of %s deleted bills", runLogNumber, ids.size(), billIds.size()));
    }
}
