package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Extension point MRP_REQUIRE_MERGE_EXT: whether a requirement may be merged by its merge rule.
 */
public interface IMRPRequireMergeExt {
    /**
     * Returning false keeps the requirement from being merged; the default implementation always
     * returns true.
     */
    boolean isRequireMerge(IMRPEnvProvider ctx, RequireRowData require);
}
