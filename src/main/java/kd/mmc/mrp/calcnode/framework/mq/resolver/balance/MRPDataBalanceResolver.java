package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

public class MRPDataBalanceResolver implements IEventResolver {

    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

    protected int llc;
    protected String materialId;
    protected List<String> groupMIds;
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;
    protected BOMStructDataTable bomTbl;

    protected IMRPEnvProvider ctx;

    protected MRPEvent event;
    protected int requireCount;
    protected int supplyCount;
    protected int dependentCount;
    private String threadName;


    protected PlanOrderCreateResult result;

    protected String outputType;
    private List<Object[]> reserveDatas;
    private boolean isDynamicBOM;
    private boolean isContainsInvMaterial = false;

    private boolean setup() {

        Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);

        // Tables and mappings are cleared once per call, not per material, so grouped materials
        // load into shared tables. cfgValue is unboxed below, so the config item must be set.
        this.requireTbl.clear();
        this.supplyTbl.clear();
        this.ctx.calcBalanceDetails().getMappings().clear();
        reserveDatas = new ArrayList<>(16);
        if (isDynamicBOM) {
            this.bomTbl.clear();
        }

        StringBuilder groupIds = new StringBuilder();
        if (groupMIds != null) {
            for (String mId : groupMIds) {
                // materialId is reassigned for each group member, so after the loop it holds the
                // last one.
                this.materialId = mId;
                groupIds.append(mId).append(",");
                // The isNullStringOr0Long check comes first, so Long.valueOf only runs on a
                // non-empty, non-zero id.
                boolean tmp = cfgValue
                        && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId)
                        && isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
                // The flag stays true once any material in the group qualifies, and later
                // materials cannot reset it.
                if (!isContainsInvMaterial) {
                    isContainsInvMaterial = tmp;
                }
                setupSingle();
            }
        } else {
            isContainsInvMaterial = cfgValue
                    && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId)
                    && isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
            setupSingle();
        }

        // Long group lists are cut for the trace tag: past 30 chars, the first 27 are kept plus an
        // ellipsis, e.g. five 7-digit ids (40 chars) become 27 chars plus "……".
        if (groupIds.length() > 30) {
            groupIds = new StringBuilder(groupIds.substring(0, 27));
            groupIds.append("……");
        }
        String calcTag = String.format("%s~%s~%s~%s~%s~%s",
                new Date().toLocaleString(), this.requireCount, this.supplyCount,
                isContainsInvMaterial, this.isDynamicBOM, groupIds.length() > 0 ? groupIds : materialId);

        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver." + calcTag, calcTag)) {
            // Returns false only when no require or supply rows were loaded and no inventory-level
            // material was found.
            return this.requireCount != 0 || this.supplyCount != 0 || isContainsInvMaterial;
        }
    }

    private void setupSingle() {

        this.requireTbl.setLLC(this.llc);
        this.supplyTbl.setLLC(this.llc);

        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                // Require entries are restored in map iteration order with the flag true; supplies
                // below pass false.
                this.ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(entry.getValue(), Object[].class), true);
            }
        }
        // This count is taken before initInvLevelRequire adds rows, so it excludes reorder-point
        // and max/min requirements.
        this.event.setParam(MultiThreadCacheKey.KEY_REPLY_RC, this.ctx.requireDatas().size());
        // 原需求数据装载完毕

        // 获取重订货点,最大最小库存策略计划产生的数据
        initInvLevelRequire(this.ctx, materialId);

        CacheDatas cacheDatas = (CacheDatas) this.ctx.getService(CacheDatas.class);
        // Must run after initInvLevelRequire, because addInvEmptyRequire adds bill entries to
        // getBill2billEntrys when select-bill planning is on.
        if (cacheDatas.isSelectBillPlan() && !requireTbl.getBill2billEntrys().isEmpty()) {
            // 选单计划，需要删除的数据
            selectPlanClearOrder(requireTbl.getBill2billEntrys());
        }

        map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);
        if (map != null && map.size() > 0) {
            List<Map.Entry<String,String>> sorted = new ArrayList<>(map.size());
            for(Map.Entry<String, String> entry : map.entrySet()){
                sorted.add(entry);
            }
            // Supplies are restored sorted by the second key segment, so restore order does not
            // depend on map iteration order.
            sorted.sort(new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    String[] splits1 = MRPRuntimeConsts.splitDataKey(o1.getKey());
                    String[] splits2 = MRPRuntimeConsts.splitDataKey(o2.getKey());
                    return splits1[1].compareTo(splits2[1]);
                }
            });

            for(Map.Entry<String, String> entry : sorted){
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                this.ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(entry.getValue(), Object[].class), false);
            }
        }
        this.event.setParam(MultiThreadCacheKey.KEY_REPLY_SC, this.ctx.supplyDatas().size());
        // 原供应数据装载完毕

        // 预留数据装载
        String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), materialId);
        String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "reserve_record", cacheKey);

        if (StringUtils.isNotBlank(jsonStr)) {
            // Reserve records add up across all materials of a group; setup starts a fresh list.
            reserveDatas.addAll(JSON.parseArray(jsonStr, Object[].class));
        }

        // 收集本次级次的需求供应数
        this.requireCount += this.requireTbl.size().intValue();
        this.supplyCount += this.supplyTbl.size().intValue();
        // 加载弹性域数据
        this.ctx.getFlexDataTable().loadFlexValues();
        // 辅助物料处理
        handleDUNMaterial();
    }

    /**
     * 选单计划，清理已选的目标单据历史产生的计划单
     */
    private void selectPlanClearOrder(Map<String, Set<String>> bill2billEntrys) {
        // 源订单过滤
        RequireDataModel require = (RequireDataModel) this.ctx.getService(RequireDataModel.class);

        // This local shadows the outputType field; the query reads the require model's value.
        String outputType = require.getOutputType();
        String outputCollaborativeorder = require.getOutputCollaborativeorder();

        PlanModel planModel = (PlanModel) this.ctx.getService(PlanModel.class);
        boolean isautodropplanbill = (Boolean) planModel.getPlanDataByParam("isautodropplanbill", false);
        List<String> orderTypes = new ArrayList<>(4);
        String auditordertype = (String) planModel.getPlanDataByParam("auditordertype", "");
        // Blank items are skipped, e.g. "a,,b" yields [a, b]. Audited bills are only deleted when
        // the auto-drop flag is set and this list is non-empty.
        for (String type : auditordertype.split(",")) {
            if (StringUtils.isNotBlank(type)) {
                orderTypes.add(type);
            }
        }
        boolean isDeleteAuditBill = isautodropplanbill && !orderTypes.isEmpty();
        HashSet<String> supplyOrgs = new HashSet<>(planModel.getSupplyorgs());
        QFilter filterRequireOrg = new QFilter("org", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
        QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
        List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx, filterRequireOrg, filterSupplyOrg);

        List<QFilter> qFilterList = new ArrayList<>(qFilters);
        QFilter qFilterRequireBill = new QFilter("demandbillid", "in", bill2billEntrys.keySet());
        qFilterList.add(qFilterRequireBill);

        Set<Long> deleteIds = new HashSet<>(16);

        // 查询计划订单
        try (DataSet dataset = this.ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,demandbillid,demandbillentryid", getPlanOrderClearFilters(qFilterList), "")) {
            addClearIds(dataset, deleteIds, "demandbillid", "demandbillentryid", bill2billEntrys);
        }

        if (isDeleteAuditBill) {
            List<QFilter> filters = MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList, orderTypes);
            try (DataSet dataset = this.ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,demandbillid,demandbillentryid", getPlanOrderClearFilters(filters), "")) {
                addClearIds(dataset, deleteIds, "demandbillid", "demandbillentryid", bill2billEntrys);
            }
        }

        // qFilterRequireBill is inside qFilterList, so these property changes and the status
        // filter added below must come after the plan-order queries, which use the original
        // fields.
        filterRequireOrg.__setProperty("org");
        // The collaborative order entity filters the supply org on supplyorg instead of
        // proorpurorg.
        filterSupplyOrg.__setProperty("supplyorg");
        qFilterRequireBill.__setProperty("demandbillid");
        // 协同需求
        Set<Long> deleteCollIds = new HashSet<>(16);
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
        try (DataSet dataset = this.ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputCollaborativeorder, "id,demandbillid,demandbillentryid", getCollaborativeOrderClearFilters(qFilterList), "")) {
            addClearIds(dataset, deleteCollIds, "demandbillid", "demandbillentryid", bill2billEntrys);
        }
        // 保存删除数据， 设置到require 中，统一处理
        require.getSelectPlanDeleteOrderIds().addAll(deleteIds);
        require.getSelectPlanDeleteCollIds().addAll(deleteCollIds);
        // 删除这些单据的整体预留
        ReserveUtil.reserveRemoveByBillId(deleteIds, this.ctx.getRunLogNumber());
        ReserveUtil.reserveRemoveByBillId(deleteCollIds, this.ctx.getRunLogNumber());
    }

    /**
     * @param demandbillidField    需求订单字段
     * @param demandbillentryField 需求订单分录字段
     */
    private void addClearIds(DataSet dataset, Set<Long> deleteIds, String demandbillidField, String demandbillentryField,
                             Map<String, Set<String>> bill2billEntrys) {
        for (Row row : dataset) {
            Long id = row.getLong("id");
            //需求分录属性判断
            String demandbillid = row.getString(demandbillidField);
            String demandbillentryid = row.getString(demandbillentryField);
            Set<String> billEntrys = bill2billEntrys.get(demandbillid);
            // A row matches only when both its bill and trimmed entry id were collected. The entry
            // field must be non-null because trim is called on it. Inventory-level requirements
            // register "" and "0" so rows without an entry id still match.
            if (billEntrys != null && billEntrys.contains(demandbillentryid.trim())) {
                deleteIds.add(id);
            }
        }
    }

    protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
    protected boolean isInitClearPlugin = false;

    protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {
        // The flag is set even when no plugin is found, so the lookup runs once and a null result
        // is cached.
        if (!isInitClearPlugin) {
            this.clearHistoryDataPlugin = (IMRPClearHistoryDataPlugin) ExtPluginUtil.getProxyPlugin(null, IMRPClearHistoryDataPlugin.class, "MRP_CLEARHISTORYDATA_EXT", null);
            this.isInitClearPlugin = true;
        }
        return clearHistoryDataPlugin;
    }

    /**
     * 计划单清理条件
     */
    protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        // Without an extension plugin, the filters are used unchanged.
        return clearHistoryDataPlugin == null ?
                qFilterList.toArray(new QFilter[0]) :
                clearHistoryDataPlugin.getPlanOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
    }

    /**
     * 协同需求清理条件
     */
    protected QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        return clearHistoryDataPlugin == null ?
                qFilterList.toArray(new QFilter[0]) :
                clearHistoryDataPlugin.getCollaborativeOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList);
    }

    /**
     * 是否重订货点或最大最小库存物料
     */
    public static boolean isInvLevelMaterial(IMRPEnvProvider ctx, Long materialId) {
        PlanModel pm = (PlanModel) ctx.getService(PlanModel.class);
        InventoryModel invModel = (InventoryModel) ctx.getService(InventoryModel.class);
        InvLevel invLevel = invModel.getInvLevel();
        Map<Long, Set<Long>> mtOrgsMap = invModel.getMtOrgsFromCache();

        // Both strategies also need an inventory level; without one the material never counts.
        boolean isReorderPoint = pm.isReorderPoint() && invLevel != null;
        boolean isMaxMin = pm.isMaxMinInventory() && invLevel != null;

        if (!isReorderPoint && !isMaxMin) {
            return false;
        }
        Set<Long> orgs = mtOrgsMap.get(materialId);
        // The material qualifies only if at least one of its orgs is a requirement org. mtOrgsMap
        // must be non-null.
        if (orgs != null) {
            return !Collections.disjoint(orgs, MRPUtil.setStringParseLong(ctx.getRequirorgs()));
        }
        return false;
    }

    /**
     * 获取重订货点,最大最小库存策略计划产生的数据
     */
    private void initInvLevelRequire(IMRPEnvProvider ctx, String materialId) {
        PlanModel pm = (PlanModel) ctx.getService(PlanModel.class);
        MtPlanInfoModel planInfoModel = (MtPlanInfoModel) ctx.getService(MtPlanInfoModel.class);

        boolean isReorderPoint = pm.isReorderPoint();
        boolean isMaxMin = pm.isMaxMinInventory();
        // 查询需要生成需求的组织集合
        HashSet<String> orgs = ctx.getRequirorgs();
        MRPRedisStore dstore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        boolean isEnablePlanScope = pm.isEnablePlanScope();

        if (!isReorderPoint && !isMaxMin) {
            return;
        }

        for (String org : orgs) {
            String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, materialId);
            Map<String, Object> info = planInfoModel.getMaterialPlanInfo(materialId, org, false);
            SupplyStruct ss = (SupplyStruct) pm.getPriorityRelations().get(org);
            if (info != null && ss != null) {
                // This continue also skips the plan-scope requirements below for this org.
                if (info.get("inv_not_allow_strategy") != null) {
                    continue;
                }
                String planMode = MRPUtil.getString(info, "planmode");
                BigDecimal qty = null;
                // Max/min plans to the min quantity and reorder point to the reorder point, with a
                // missing value read as zero. qty stays null for any other plan mode, and then no
                // row is created.
                if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode) && isMaxMin) {
                    qty = MRPUtil.convert(info.get("min"), BigDecimal.ZERO);
                } else if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode) && isReorderPoint) {
                    qty = MRPUtil.convert(info.get("reorderpoint"), BigDecimal.ZERO);
                }
                if (qty != null) {
                    // Plan scope 0 is used when plan scopes are disabled.
                    RequireRowData requireRowData = InvPlanUtil.createEmptyRequire(ctx, qty,
                            isEnablePlanScope ? ss.getPlanScope() : 0L,
                            Long.parseLong(org), Long.parseLong(materialId), ctx.getPlanDate().getTime(),
                            MRPUtil.getLong(info, "id"), 0L, 0, "mpdm_materialplan");
                    addInvEmptyRequire(ctx, requireRowData, isEnablePlanScope);
                }
            }

            // 计划范围如果存在，创建需求
            if (!isEnablePlanScope) {
                continue;
            }
            Map<String, String> subMap = (Map<String, String>) dstore.mapGet("mpList_scope", cacheKey);
            if (subMap == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : subMap.entrySet()) {
                long planScope = Long.parseLong(entry.getKey());
                if (entry.getValue() == null) {
                    continue;
                }
                Object[] data = JSON.parseObject(entry.getValue(), Object[].class);
                // Index 17 is read as the scope's enable flag; a disabled or missing flag skips
                // the scope.
                if (!MRPUtil.convert(data[17], Boolean.FALSE)) {
                    continue; // 没启用计划范围
                }
                String planMode = MRPUtil.convert(data[0], "");
                BigDecimal qty = null; // 不是这两种计划策略
                // Same rule as the material plan branch, reading the quantity from index 6 for
                // max/min and index 3 for reorder point.
                if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode) && isMaxMin) {
                    qty = MRPUtil.convert(data[6], BigDecimal.ZERO);
                } else if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode) && isReorderPoint) {
                    qty = MRPUtil.convert(data[3], BigDecimal.ZERO);
                }
                if (qty != null) {
                    RequireRowData requireRowData = InvPlanUtil.createEmptyRequire(ctx, qty, planScope, Long.parseLong(org),
                            Long.parseLong(materialId), ctx.getPlanDate().getTime(),
                            MRPUtil.convert(data[13], 0L),
                            MRPUtil.convert(data[14], 0L),
                            MRPUtil.convert(data[15], 0), "msplan_matplanscop");
                    addInvEmptyRequire(ctx, requireRowData, isEnablePlanScope);
                }
            }
        }
    }

    /**
     * 添加重订货点或最大最小需求
     */
    private void addInvEmptyRequire(IMRPEnvProvider ctx, RequireRowData requireRowData, boolean isEnablePlanScope) {
        CacheDatas cacheDatas = (CacheDatas) ctx.getService(CacheDatas.class);
        // 添加到需求里
        String key = InvPlanUtil.getEmptyRequireKey(requireRowData, isEnablePlanScope);
        // fill stores the row and fetchRow returns the stored instance, so the map and bill
        // collection read the table's copy.
        requireRowData = requireTbl.fetchRow(requireTbl.fill(requireRowData));
        invPlanKey2Require.put(key, requireRowData);
        if (cacheDatas.isSelectBillPlan()) {
            Long billId = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
            Long billEntryId = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
            // 选单计划存在，收集该类订单下的需求分录，删除单据清理条件使用
            Set<String> entrys = requireTbl.getBill2billEntrys().computeIfAbsent(billId.toString(), k -> new HashSet(2));
            // An entry id of 0 or below registers both "" and "0" so either form matches in
            // addClearIds.
            if (billEntryId <= 0) {
                entrys.add("");
                entrys.add("0");
            } else {
                entrys.add(billEntryId.toString());
            }
        }
    }

    protected Map<String, RequireRowData> invPlanKey2Require;
    protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<>(2);

    /**
     * 判断需求行的物料属性是否为 STORAGEPART
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        // A missing attribute falls back to 10070 before the STORAGEPART comparison.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), 10070);
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    /**
     * 辅助物料处理，默认不处理
     */
    protected boolean handleDUNMaterial(){
        // Hook for subclasses. setupSingle ignores the returned value.
        return false;
    }

    private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin ;

}
