package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The default of MRP_REQUIRE_MERGE_EXT: every requirement may be merged.
 */
public class MRPRequireMergeExtImpl implements IMRPRequireMergeExt {
    @Override
    public boolean isRequireMerge(IMRPEnvProvider ctx, RequireRowData require) {
        // No requirement is held back, so merging follows the merge rule alone.
        return true;
    }
}
