package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.integrate.MRPDataFetcher;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPSdkEnv;

/**
 * The context of one MRP run: its identity and state, configuration, plan settings, services and data.
 */
public interface IMRPEnvProvider {
    String getMRPContextId();

    String getRunLogNumber();

    /** The run's mrp_caculate_log row. */
    DynamicObject getRunLog();

    boolean isShutdown();

    void setShutdown();

    /** Records that the run's master was lost. */
    void onMasterLost();

    /** Releases what a worker's context holds. */
    void tearDown();

    /** Rebuilds a worker's context from the run's cache. */
    void restore(String mrpContextId);

    /** Reloads the BOM table from the run's cache. */
    void restoreBOM();

    IMRPEventManager getMQManager();

    Object getCfgValue(EnvCfgItem item);

    void setCurrentResolveMaterial(String materialId);

    Long getCurrentResolveMaterial();

    MRPDataFetcher createDataFetcher();

    /** The resolver that filters and splits fetched rows; null when none is configured. */
    IMRPDataSourceResolver getDataSourceResolver();

    <T> T getService(Class<T> cls);

    RequirementDataTable requireDatas();

    SupplymentDataTable supplyDatas();

    BOMStructDataTable bomDatas();

    /**
     * Appends cached rows to the requirement (isRequire) or supply table: rows of a query model in the model's
     * column layout, or, under the model id "null", rows already in the table's layout.
     */
    void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows, boolean isRequire);

    /** Fills the requirement rows' empty plan columns from their material's plan info. */
    void loadRequireMaterialExtProps();

    void loadRequireMaterialExtProps(RequireRowData row);

    /** Fills the supply rows' empty plan columns from their material's plan info. */
    void loadSupplyMaterialExtProps();

    Date getPlanDate();

    /** The planning horizon in days. */
    int getPlanOutLook();

    Long getPlanOrgId();

    Map<String, ?> getPriorityRelations();

    MRPWorkCalendarManager dateManager();

    MergeDataTable createMergeTable(String mergeRuleId);

    /** The net demand extension plugin of this balance; null when none is registered. */
    IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin();

    void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin plugin);

    IMRPSdkEnv getMrpSdkEnv();
}
