package kd.mmc.mrp.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a resource data config (mrp_resource_dataconfig): which source field each MRP field comes from.
 */
public class DataSourceUtil {

    /** The source entity's field mapped to the MRP field, or null when the config maps none. */
    public static String getSrcMaterialField(DynamicObject mrpDs, String fieldName) {
        for (DynamicObject entry : mrpDs.getDynamicObjectCollection("entryentity")) {
            // Names are compared ignoring case, and the first matching entry wins.
            if (fieldName.equalsIgnoreCase(entry.getString("mrpfield"))) {
                return entry.getString("srcfield");
            }
        }
        return null;
    }
}
