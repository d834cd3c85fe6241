package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.integrate.MRPMappingSaver;
import kd.mmc.mrp.integrate.MRPDataFetcher;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.vo.MergeCycleVo;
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

    /** Throws when the run was stopped. */
    void testEnvStatus();

    /** The requirement-to-supply mappings of the current balance. */
    DataBalanceTable calcBalanceDetails();

    /** The ids of the orgs the run plans. */
    HashSet<String> getRequirorgs();

    /** The plan tags the run plans; empty for the untagged (0) only. */
    Collection<Long> getAllPlanTags();

    /** Whether BOM substitutes replace their main materials. */
    boolean isReplace();

    /** Whether requirements dated before the plan date stay there. */
    boolean isAllowPast();

    boolean isMPS();

    boolean isMRP();

    boolean isReorderPoint();

    /** Whether the run is a special plan, which tolerates requirements with no plan strategy. */
    boolean isSpecialPlan();

    PriorityLevelApplyType getPriorityLevelApplyType();

    /** The requirement fields a supply must match, each with the supply field it matches in. */
    List<FieldMapping> r2s();

    /** For inter-org requirements, each requirement with the collaborative order that supplies it, not yet filled. */
    List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requires);

    /** The material's plan info in the org ("id", "materialattr", ...), or null. */
    Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, HashMap<String, Long> extendDimVals);

    /** Sets a value of this context; null removes it. */
    void putLocalParam(String key, Object value);

    Object getLocalParams(String key);

    /** Inventory-level requirement key to its requirement. */
    Map<String, RequireRowData> getInvPlanKey2Require();

    /** "entity\u0001billNo" of an inventory-level plan order to the requirement quantity still open on it. */
    Map<String, BigDecimal> getPoNum2InvRequireQty();

    /** Inventory-level requirement key to the quantity it occupies of each supply ("billId-entryId"). */
    Map<String, Map<String, BigDecimal>> getSupplyOccupyQty();

    /** Material to the reserve records the balance makes. */
    Map<String, List<Map<String, Object>>> getReserveCacheData();

    /** Plan order number to the row of the BOM it is exploded by. */
    Map<String, Integer> getPo2BomIdx();

    /** Material to the "outputType-poId" keys of the plan orders whose reservations are removed. */
    Map<String, Set<String>> getRemovePlanOrders();

    /** The batch-policy mappings whose plan orders came out larger than their requirement, with what is left over. */
    Map<RSMapping, BigDecimal> getRichQtyMap();

    /** The periods of the specified-period settings, by setting. */
    Map<Long, List<MergeCycleVo>> getSpecialCycleCache();

    /** By plan order id, the mappings of the requirements the order also serves, which make details only. */
    Map<Long, List<RSMapping>> getRsMappings();

    FlexDataTable getFlexDataTable();

    ORM getORM();

    /** How the supplies of each bill entity may be adjusted; bill entities not in it are adjusted in part. */
    Map<String, BillSplitStrategy> strategys();

    OORBillResolveStrategy getOORDataResolveStrategy();

    PriorityLevelCalcMode getPriorityLevelCalcMode();

    /** The bill type new plan orders of parts of the material attribute are shown as; null for the default. */
    String getRelatedSupplyBillType(int materialAttr);

    String[] getPlanTagInfo(String tagId);

    int getGenBatch();

    /** The supply priorities the balance takes supplies by, in order. */
    int[] getSupplyPrioritys();

    /** Whether requirements are grossed up by their yield. */
    boolean isYield();

    Object getCustomParams(String key);

    String[] getMaterialDataById(String materialId);

    List<Integer> sortByPriority(SupplymentDataTable tbl, String supplyOrgId, List<Integer> supplyRowIdxs, String planStrategyId,
                                 boolean isCenterWarehouseCycle);

    MRPMappingSaver createMappingSaver();

    /** Whether the BOM's fixed scrap is added to the children's quantities. */
    boolean isScrapRation();

    /** How quantities in the unit are rounded: 1 the precision, 2 the rounding mode (1 half up, 2 up, 3 down). */
    HashMap<Integer, String> getUnit(Object unitId);
}
