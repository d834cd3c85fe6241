/*
 * Stand-in for the SDK's extension point MRP_CALCNETDEMAND_EXT (kd.sdk): hooks into the net demand calculation.
 * No implementation is registered in this program, so the calculation runs without it.
 */
package kd.sdk.mmc.mrp.extpoint;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public interface IMRPCalcNetDemandPlugin {
    void initRequireData(IMRPSdkEnv env, RequireRowData require);

    Integer getRequirePriorityLevel(IMRPSdkEnv env, RequirementDataTable table, int rowIdx, Integer priority);

    void initSupplyDatas(IMRPSdkEnv env, SupplymentDataTable supplyTbl);

    BigDecimal reCalcNetDemandQty(IMRPSdkEnv env, RequireRowData require, BigDecimal netQty, List<RowData> supplys);

    void putRequireDetail(IMRPSdkEnv env, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc);

    void putSupplyDetail(IMRPSdkEnv env, HashMap<String, Object> entry, RowData supply, int llc);

    void updateDependRequire(IMRPSdkEnv env, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow);

    void afterDependRequireDateCalc(IMRPSdkEnv env, Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow,
                                    Integer parentBalancePeriod);

    void afterCalcOrderDate(IMRPSdkEnv env, RequireRowData require, BigDecimal qty);

    boolean isExceptionRequire(IMRPSdkEnv env, RequireRowData require, String[] exps);

    void beforeSingleModifyOccupy(IMRPSdkEnv env, RequireRowData require);

    boolean isMatchSupply(IMRPSdkEnv env, RequireRowData require, RowData supply);

    List<Integer> sortSupplyByRequire(IMRPSdkEnv env, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require);
}
