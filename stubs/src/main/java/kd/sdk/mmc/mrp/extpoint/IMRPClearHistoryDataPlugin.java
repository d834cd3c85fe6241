/*
 * Stand-in for the SDK's extension point MRP_CLEARHISTORYDATA_EXT (kd.sdk): changes the filters of the plan orders
 * and collaborative orders a run clears. No implementation is registered in this program.
 */
package kd.sdk.mmc.mrp.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IMRPClearHistoryDataPlugin {
    QFilter[] getPlanOrderClearFilters(IMRPSdkEnv env, List<QFilter> filters);

    QFilter[] getCollaborativeOrderClearFilters(IMRPSdkEnv env, List<QFilter> filters);
}
