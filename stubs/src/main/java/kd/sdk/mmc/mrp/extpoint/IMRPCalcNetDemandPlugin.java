/*
 * Stand-in for the SDK's extension point MRP_CALCNETDEMAND_EXT (kd.sdk): hooks into the net demand calculation.
 * No implementation is registered in this program, so the calculation runs without it.
 */
package kd.sdk.mmc.mrp.extpoint;

import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

public interface IMRPCalcNetDemandPlugin {
    void initRequireData(IMRPSdkEnv env, RequireRowData require);

    Integer getRequirePriorityLevel(IMRPSdkEnv env, RequirementDataTable table, int rowIdx, Integer priority);
}
