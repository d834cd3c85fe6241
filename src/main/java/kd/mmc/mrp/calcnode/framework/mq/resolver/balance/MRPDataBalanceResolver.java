package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

/*
 * 
 * 集中平衡引擎
 * 
 */
/**
 * Resolves MRP data balance events for one material: sets up the calculation context,
 * runs the balance loop and saves the results.
 */
public class MRPDataBalanceResolver implements IEventResolver {

    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
    protected int llc;
    protected String materialId;
    protected List<String> groupMIds;
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;
    protected BOMStructDataTable bomTbl;

	/**
	 * exeBatchByPolicy and executeCyclePurQuotaAllocation use this field, not the ctx parameters.
	 */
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
    protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
    protected boolean isInitClearPlugin = false;
    protected Map<String, RequireRowData> invPlanKey2Require;

    /**
     * Lives as long as the resolver, so supplier quantities gather across every getSupplierRatio
     * call.
     */
    protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<>(2);

    private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

    /**
     * 保存的明细数量
     */
    private int detailCnt = 0;

    /**
     * 分批处理的批次，从0开始
     */
    private int savedBatchCnt = 0;

	/**
	 * Keyed by material and supply org joined with 0x01. Used when a supply row carries no
	 * material attribute.
	 */
	protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

	/**
	 * 计划物料，材料id与计划量映射表
	 */
	protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);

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
                boolean isInvMaterial = cfgValue
                        && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId)
                        && isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
                // The flag stays true once any material in the group qualifies, and later
                // materials cannot reset it.
                if (!isContainsInvMaterial) {
                    isContainsInvMaterial = isInvMaterial;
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

        CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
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
        RequireDataModel require = this.ctx.getService(RequireDataModel.class);

        // This local shadows the outputType field; the query reads the require model's value.
        String outputType = require.getOutputType();
        String outputCollaborativeorder = require.getOutputCollaborativeorder();

        PlanModel planModel = this.ctx.getService(PlanModel.class);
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

    protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {
        // The flag is set even when no plugin is found, so the lookup runs once and a null result
        // is cached.
        if (!isInitClearPlugin) {
            this.clearHistoryDataPlugin = ExtPluginUtil.getProxyPlugin(null, IMRPClearHistoryDataPlugin.class, "MRP_CLEARHISTORYDATA_EXT", null);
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
        PlanModel pm = ctx.getService(PlanModel.class);
        InventoryModel invModel = ctx.getService(InventoryModel.class);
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
        PlanModel pm = ctx.getService(PlanModel.class);
        MtPlanInfoModel planInfoModel = ctx.getService(MtPlanInfoModel.class);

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
            SupplyStruct ss = pm.getPriorityRelations().get(org);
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
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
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

    /**
     * 判断需求行的物料属性是否为 STORAGEPART
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        // A missing attribute falls back to 10070 before the STORAGEPART comparison.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    /**
     * 辅助物料处理，默认不处理
     */
    protected boolean handleDUNMaterial(){
        // Hook for subclasses. setupSingle ignores the returned value.
        return false;
    }

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider actx) {
        threadName = Thread.currentThread().getName();
        long start = System.currentTimeMillis();

        // Start at zero so the slow-run warning still logs counts when setup() stops early or an
        // earlier step fails.
        int rCnt = 0;
        int sCnt = 0;

        try {
            Object groupMIdsParam = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
            if (groupMIdsParam != null) {
                groupMIds = JSON.parseArray(groupMIdsParam.toString(), String.class);
            }
            // The llc parameter must be present and numeric, or parsing fails before any work
            // starts.
            llc = Integer.parseInt(event.getParam(MultiThreadCacheKey.KEY_LLC).toString());
            materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
            this.event = event;
            // Works on a clone of the shared provider; the tables read below and cleared in the
            // finally block belong to this clone.
            this.ctx = MRPUtil.clone(actx);

            // The config value is unboxed to boolean, so it must be a non-null Boolean.
            this.isDynamicBOM = (boolean)ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);

            requireTbl = ctx.requireDatas();
            supplyTbl = ctx.supplyDatas();
            bomTbl = ctx.bomDatas();
            // The plugin may be null; it is stored on the context so calcNetDemand reads it from
            // there.
            this.imrpCalcNetDemandPlugin = ExtPluginUtil
                .getProxyPlugin(null, IMRPCalcNetDemandPlugin.class, "MRP_CALCNETDEMAND_EXT", null);
            ctx.setMRPCalcNetDemandPlugin(imrpCalcNetDemandPlugin);
            invPlanKey2Require = ctx.getInvPlanKey2Require();
            // Marks the first balance pass; innerexecute switches it to "0" after the first
            // balance step.
            ctx.putLocalParam("__IS_FIRST_DATA_BALANCE__", "1");

            // 执行setup
            try (TraceSpan ctxSetupSpan = Tracer.create("MRPDataBalanceResolver.setup", "setup")) {
                if (!setup()) {
                    return;// 返回true表明成功执行，否则后续都不操作，直接返回
                }
            }
            // Re-read from the event after setup(), so the field always holds the event's material
            // id for the rest of the run.
            materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();

            rCnt = requireTbl.size();
            sCnt = supplyTbl.size();

            RequireDataModel requireDataModel =
                ctx.getService(RequireDataModel.class);
            outputType = requireDataModel.getOutputType();

            StringBuilder sb = new StringBuilder();
            sb.append(
                "MRPCalcWorker[eid=").append(event.getEventId()).append(", ").append("mid=")
                .append(materialId)
                .append(", ").append("rc=").append(requireCount).append(", ").append("sc=")
                .append(supplyCount)
                .append(", ").append("llc=").append(llc).append(']');
            sb.append(" start at ").append(new Date().toLocaleString());
            sb.append(threadName);
            // The worker thread is renamed with event, material and level for the run and renamed
            // back in the finally block.
            Thread.currentThread().setName(sb.toString());

            try (TraceSpan innerexecuteSpan = Tracer.create("MRPDataBalanceResolver.innerexecute", "innerexecute")) {
                innerexecute();
            }

            // Reports the require row count after balancing, before the finally block clears the
            // table.
            event.setParam(MultiThreadCacheKey.KEY_REPLY_DC, ctx.requireDatas().size());
        } finally {
            // Runs even when setup() returns false or a step throws, so the per-material caches
            // and tables of the cloned context are always emptied and the thread name restored.
            ctx.getReserveCacheData().clear();
            ctx.requireDatas().clear();
            ctx.supplyDatas().clear();
            ctx.getRichQtyMap().clear();
            ctx.getRsMappings().clear();
            ctx.getSpecialCycleCache().clear();
            ctx.getPo2BomIdx().clear();
            ctx.getInvPlanKey2Require().clear();
            ctx.getPoNum2InvRequireQty().clear();
            ctx.getSupplyOccupyQty().clear();
            supplyTbl.clearReserveDataCache();
            requireTbl.getBill2billEntrys().clear();
            Thread.currentThread().setName(threadName);

            long resolverTime = System.currentTimeMillis() - start;
            // Warns only past 10 s; the cost is shown in whole seconds, e.g. 12500 ms logs as 12.
            if (resolverTime > 10000) {
                logger.warn(String.format(
                    "mrprunner-slowcal-worker-info :ctxid: %s, mrprunner-event-resolve(%s), "
                        + "evtid: %s,materialId: %s, timecost: %s(S), rCnt: %s, sCnt: %s",
                    event.getMrpContextId(), event.getClass().getName(), event.getEventId(),
                    this.materialId, resolverTime / 1000, rCnt, sCnt));
            }

        }
    }

    /**
     * 走平衡算法的步骤执行，实际上是前面走自动平衡然后走关键供需展开和联动的循环过程。
     */
    protected void innerexecute() {

        long start = System.currentTimeMillis();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format(
                "ctxid: %s, mrprunner-setup requiresize: %s, llc: %s, supplysize: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), ctx.requireDatas().size(), llc, ctx.supplyDatas().size(),
                materialId, System.currentTimeMillis() - start));
        }

        start = System.currentTimeMillis();
        List<RequireRowData> requires = null;
        // 加载供给物料的扩展属性
        ctx.loadSupplyMaterialExtProps();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format(
                "ctxid: %s, mrprunner-loadSupplyMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
        }

        // 安全库存运算配置方式为需求调整量时，将安全库存提前
        if ("REQUIRE_ADJUST".equals(
            ctx.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
            start = System.currentTimeMillis();
            executeSafeInvRequireAdvanceStep();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format(
                    "ctxid: %s, mrprunner-executeSafeInvRequireAdvanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                    ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start,
                    requireTbl.size()));
            }
        }
        long redisAccTime = 0;
        //子线程设置供给的损耗率
        start = System.currentTimeMillis();
        new MRPYieldCal(ctx, 0).execute();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-MRPYieldCal llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
        }

        // 将关联供需转换为Map结构
        supplyTbl.initReserveMapping(requireTbl, reserveDatas);
        reserveDatas = null;
        initSupplyData(supplyTbl);

        // Each pass rebalances whatever is in the require table; collaborate requirements returned
        // by the balance step are filled back in and drive another pass, so the loop ends only
        // when a pass yields none (a null or empty list).
        do {
            start = System.currentTimeMillis();
            ctx.testEnvStatus();
            // redisAccTime sums only the environment status checks across all passes.
            redisAccTime += System.currentTimeMillis() - start;
            {
                start = System.currentTimeMillis();
                ctx.loadRequireMaterialExtProps();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format(
                        "ctxid: %s, mrprunner-loadRequireMaterialExtProps llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s",
                        ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start,
                        requireTbl.size(), supplyTbl.size()));
                }

                // 供应组织的确定
                start = System.currentTimeMillis();
                executeCalQty4SupplyOrg();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format(
                        "ctxid: %s, mrprunner-MRPCalQty4SupplyOrg llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                        ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start,
                        requireTbl.size()));
                }

                // 合并需求
                start = System.currentTimeMillis();
                new MRPMergeRule(ctx).execute();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format(
                        "ctxid: %s, mrprunner-MRPMergeRule llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                        ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start,
                        requireTbl.size()));
                }
                // 需求优先级计算
                start = System.currentTimeMillis();
                executeRequirePriorityStep();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format(
                        "ctxid: %s, mrprunner-MRPMReuqirePriorityLevelCalcStep llc: %s, mid: %s, timecost: %s(ms)",
                        ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
                }

                // 执行自动平衡
                start = System.currentTimeMillis();
                MRPDataBalanceResult bResult;
                try (TraceSpan executeBalanceStepSpan = Tracer
                    .create("MRPDataBalanceResolver.executeBalanceStep", "executeBalanceStep")) {
                    bResult = executeBalanceStep();
                }
                // A balance step slower than 10 s is logged even when detail logging is off.
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))
                    || System.currentTimeMillis() - start > 1000 * 10) {
                    logger.warn(String.format(
                        "ctxid: %s, mrprunner-executeBalanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, rsMappingCnt: %s",
                        ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start,
                        requireCount, supplyCount, ctx.calcBalanceDetails().getUnVisitedSize()));
                }
                start = System.currentTimeMillis();
                // The current rows are locked before the collaborate rows are filled in, so the
                // next pass works on the newly added requirements.
                ctx.requireDatas().lockAll();
                requires = bResult.getCollaborates();
                // Only the first balance pass runs with the flag at "1"; every later pass in the
                // loop sees "0".
                ctx.putLocalParam("__IS_FIRST_DATA_BALANCE__", "0");
                if (requires != null && !requires.isEmpty()) {
                    ctx.requireDatas().fill(requires.toArray(new RowData[0]));
                    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format(
                            "ctxid: %s, llc: %s, collaborate bill count: %s",
                            ctx.getMRPContextId(), llc,requires.size()));
                    }
                }
            }
        } while (requires != null && !requires.isEmpty());
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format(
                "ctxid: %s, mrprunner-mrpdatabalanceresolver-cacheacctime llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), llc, materialId, redisAccTime));
        }
        // 计划结果保存
        saveDatas();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            // This time covers everything since the last balance pass ended, including the save,
            // not only saveDatas.
            logger.warn(String.format(
                "ctxid: %s, mrprunner-saveDatas llc: %s, mid: %s, timecost: %s(ms)",
                ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - start));
        }
    }

    /**
     * Extension hook over the supply table, called once after the reserve mapping is built and
     * before the first balance pass; skipped when no plugin is found.
     */
    protected void initSupplyData(SupplymentDataTable supplyTbl) {
        if (this.imrpCalcNetDemandPlugin != null) {
            this.imrpCalcNetDemandPlugin.initSupplyDatas(ctx.getMrpSdkEnv(), supplyTbl);
        }
    }

    /**
     * A full priority recalculation runs for llc 0 or RECALC mode. At lower levels INHERIT runs
     * the inheriting variant and any other mode skips the step. An empty require table skips it
     * entirely.
     */
    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() > 0) {
            if (llc != 0 && PriorityLevelCalcMode.RECALC != plcm) {
                if (PriorityLevelCalcMode.INHERIT == plcm) {
                    new MRPMReuqirePriorityLevelCalcStep(ctx, true).execute();
                }
            } else {
                new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
            }
        }
    }

    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrg(ctx).execute();
    }

    /**
     * Net demand is the require __SUPPLY_QTY__ minus the QTY of every mapped supply, e.g. 100 - 30
     * - 50 = 20. The extension plugin, when present, may replace that result.
     */
    private void calcNetDemand(DataBalanceTable.RSMapping mapping) {
        BigDecimal rQty = MRPUtil.toBigDecimal(
                mapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName()));
        if (mapping.getSupplys() != null) {
            for (RowData s : mapping.getSupplys()) {
                rQty = rQty.subtract(MRPUtil.toBigDecimal(s.getValue(SupplyField.QTY.getName())));
            }
        }

        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            rQty = imrpCalcNetDemandPlugin.reCalcNetDemandQty(ctx.getMrpSdkEnv(), mapping.getRequire(),
                    rQty, mapping.getSupplys());
        }

        mapping.setrQty(rQty);

        // Zero or negative net demand means the supplies cover the requirement. Only a positive
        // remainder moves the require date by the calendar and may change the match type.
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            mapping.setMt(DataBalanceTable.MatchType.EQUAL);
        } else {
            RequireRowData require = mapping.getRequire();
            Long date = (Long)require.getValue(RequireField.DATE.getName());
            date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
            require.update(RequireField.DATE.getName(), date);
            changeMatchType(mapping);
        }
    }

    /**
     * Only an EQUAL mapping that has supplies and whose exception number shows no exception
     * becomes LESS; a null exception number is checked as an empty string.
     */
    private void changeMatchType(DataBalanceTable.RSMapping mapping) {
        RequireRowData requireData = mapping.getRequire();
        String exp =
            requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null
            ? ""
            : String.valueOf(
                requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        if (!mapping.getSupplys().isEmpty()
            && mapping.getMt() == DataBalanceTable.MatchType.EQUAL && !MRPUtil.hasException(exp)) {
            mapping.setMt(DataBalanceTable.MatchType.LESS);
        }
    }

    /**
     * With yield disabled the yield is one, yet the quantity still goes through MRPUtil.calcYield
     * with the base unit.
     */
    private BigDecimal calcYield(BigDecimal rQty, RequireRowData require) {
        BigDecimal yield = BigDecimal.ONE;
        if (ctx.isYield()) {
            Object myield = require.getValue(RequireField.YIELD.getName());
            yield = MRPUtil.toBigDecimal(myield);
        }
        return MRPUtil.calcYield(yield, require.getValue(RequireField.BASEUNIT.getName()), rQty, ctx,
                false);
    }

    /**
     * Order matters: the net quantity is computed first and the yield is then applied to that net
     * quantity, overwriting rQty on the mapping.
     */
    protected void calQty(List<RSMapping> calList) {
        for (RSMapping rsMapping : calList) {
            // 计算净需求
            calcNetDemand(rsMapping);
            // 计算损耗
            RequireRowData rData = rsMapping.getRequire();
            BigDecimal rQty = rsMapping.getrQty();
            BigDecimal newrQty = calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
        }
    }

    /**
     * Groups mappings by the requirement's material id, keeping the input order within each group.
     */
    private Map<String, List<RSMapping>> splitRSMappingByMaterial(List<RSMapping> allList) {
        Map<String, List<RSMapping>> map = new HashMap<>(16);
        for (RSMapping mapping : allList) {
            RequireRowData requireRowData = mapping.getRequire();
            String mid = requireRowData.getString(RequireField.MATERIAL.getName());
            List<RSMapping> calcList = map.getOrDefault(mid, new ArrayList<RSMapping>(16));
            calcList.add(mapping);
            map.put(mid, calcList);
        }
        return map;
    }

    /**
     * Groups unvisited mappings by material, applies each requirement's batch or quota policy,
     * then re-queues the results without generating plan orders.
     */
    protected void executeBatchpolicy(){
        List<RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Unboxed directly, so the parameter must come back as a Boolean.
        boolean isbatchpolicy = (Boolean)planModel.getPlanDataByParam("isbatchpolicy", true);

        Map<String,List<RSMapping>> map;
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitRSMappingByMaterial", "splitRSMappingByMaterial")) {
            map = splitRSMappingByMaterial(allList);
        }
        for (Map.Entry<String, List<RSMapping>> entry : map.entrySet()) {
            List<RSMapping> calList = entry.getValue();
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.calQty", "calQty")) {
                calQty(calList);
            }

            List<RSMapping> dealMappings = calList;
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-begin,size: %s,unmapsize: %s",ctx.getMRPContextId(), dealMappings.size(),ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            Map<Long, List<RSMapping>> specialMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> fixedMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> dynamicMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purSpecialMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purFixedMappings = new HashMap<>(3);
            Map<Long, List<RSMapping>> purDynamicMappings = new HashMap<>(3);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-end,size: %s, unmapsize: %s",ctx.getMRPContextId(), dealMappings.size(),ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            List<RSMapping> purQuotaRich = new ArrayList<>(16);
            // Shared by every split and allocation call for this material only; it is recreated
            // for the next material.
            Map<Integer, Boolean> cache = new HashMap<>(16);
            for (RSMapping mapping : dealMappings) {
                RequireRowData require = mapping.getRequire();
                Object strategy = require.getValue(RequireField.PLAN_STRATEGY.getName());
                if (strategy == null) {
                    strategy = require.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
                }
                // && binds tighter than ||, so a mapping is skipped when it has no plan or default
                // strategy and is neither an inventory requirement nor part of a special plan, or
                // when it has an exception number, is a new inventory requirement, is copied, or
                // has a required qty of zero or less.
                if (strategy == null && !InvPlanUtil.isInvRequire(this.ctx, require) && !this.ctx.isSpecialPlan() || MRPUtil.hasException(MRPUtil.convert(require.getValue(RequireField.EXCEPTIONNUMBER.getName()), "")) || InvPlanUtil.isNewInvRequire(this.ctx, require) || mapping.isCopied() || mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                String batchpolicy = require.getString(RequireField.BATCHPOLICY.getName());
                boolean ispurquota = this.isPurchaseQuota(require);
                //按直接批量策略分摊供应需求，仅记录需求分摊产生的关联关系，并不生成计划订单
                if ("A".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                        MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping,cache);
                    }
                }
                    //如果是固定批量策略，则创建固定批量策略需求与供应的对应关系
                else if ("B".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                        MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping,cache);
                    }
                }
                //如果有周期批量策略，则创建周期批量策略需求与供应的对应关系
                else if ("C".equals(batchpolicy)) {
                    //如果是采购配额就到配额圈中，与非采购配额周期批量分开执行
                    if (ispurquota)
                        initCycleMappings(purSpecialMappings, purDynamicMappings, purFixedMappings, mapping);
                    else if (isbatchpolicy)
                        initCycleMappings(specialMappings, dynamicMappings, fixedMappings, mapping);
                }
                else{
                    if (ispurquota){
                        // Record the pre-enrichment qty only once, so a mapping seen again keeps
                        // its first value.
                        if(mapping.getBeforeMergedQty()==null){
                            mapping.setBeforeMergedQty(mapping.getrQty());
                        }
                        // Stays null when the batch policy switch is off, so allocation then runs
                        // without a supplier ratio.
                        Map<Long, BigDecimal> supplierRatio = null;
                        if (isbatchpolicy){
                            // The enriched qty drives both the supplier ratio and the mapping's
                            // new rQty, so the ratio is computed from it before it is stored.
                            BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
                            supplierRatio = this.getSupplierRatio(require, rQty);
                            mapping.setrQty(rQty);
                        }
                        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executePurQuotaAllocation", "executePurQuotaAllocation")) {
                            executePurQuotaAllocation(ctx, mapping, purQuotaRich,cache,supplierRatio);
                        }
                    }
                }
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-begin, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            // Cycle batches run only after every mapping of this material has been sorted into the
            // maps above.
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch", "executeCycleBatch")) {
                executeCycleBatch(specialMappings, dynamicMappings, fixedMappings);
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-end, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-begin, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCyclePurQuotaAllocation", "executeCyclePurQuotaAllocation")) {
                executeCyclePurQuotaAllocation(purSpecialMappings, purDynamicMappings, purFixedMappings,purQuotaRich);
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-end, unmapsize: %s",ctx.getMRPContextId(), ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            // Quota-enriched mappings go back to the unvisited list with no plan order, no
            // dependent requirement, and the requirement qty overwritten by rQty.
            for (RSMapping mapping : purQuotaRich) {
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(RequireField.QTY.getName(), mapping.getrQty());
                if(mapping.getPoList()!=null){mapping.getPoList().clear();}
                mapping.setCreateDepentRequire(false);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }
        }
        //将已建立的供需对应关系放回未访问列表，不生成计划订单
        Map<Long, List<RSMapping>> mappingMap = ctx.getRsMappings();
        for (Map.Entry<Long, List<RSMapping>> entryList : mappingMap.entrySet()){
            List<RSMapping> mappingList = entryList.getValue();
            for (RSMapping mapping : mappingList){
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(RequireField.QTY.getName(), mapping.getrQty());
                if(mapping.getPoList()!=null){mapping.getPoList().clear();}
                mapping.setCreateDepentRequire(false);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }
        }
    }

    protected boolean isPurchaseQuota(RequireRowData require){
        return QuotaAllocationUtil.isPurchaseQuota(ctx, require);
    }

    protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require,BigDecimal rQty){
        return QuotaAllocationUtil.getSupplierRatio(ctx, require, rQty, historySupplierQty);
    }

	protected void executePurQuotaAllocation(IMRPEnvProvider ctx, RSMapping mapping,
			List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache, Map<Long, BigDecimal> orgiRatio) {
		RequireRowData require = mapping.getRequire();

		PlanModel planModel = ctx.getService(PlanModel.class);
		// 批量策略
		String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
		boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
		// With a caller-supplied ratio the caller has already netted surplus supply into rQty, so
		// richMappingSupply is not run a second time; with null it is run here.
		BigDecimal rQty = orgiRatio != null ? mapping.getrQty()
				: QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
		if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}

		// Example: merged qty 100, ratios {A:60, B:40}. A keeps this mapping cut to 60, and a 40
		// remainder clone takes its slot. B then takes that clone whole, leaving nothing over.
		if (orgiRatio != null && !orgiRatio.isEmpty()) {
			// 当有多个供应商,且不足以满足需求的前提下确定每个供应商需要满足的量
			List<RSMapping> mappingList = new ArrayList<>(
					mapping.getChildMappings() != null ? mapping.getChildMappings().size() + 1 : 1);
			mappingList.add(mapping);
			if (mapping.getChildMappings() != null) {
				mappingList.addAll(mapping.getChildMappings());
			}
			List<RSMapping> parentMappings = new ArrayList<>(4);
			int listIndex = 0;
			for (Map.Entry<Long, BigDecimal> entry : orgiRatio.entrySet()) {
				Long supplier = entry.getKey();
				BigDecimal qty = entry.getValue();
				RSMapping nxMapping = null;
				// When there are more suppliers than mappings, each extra supplier gets a new
				// empty requirement as its own parent.
				if (listIndex >= mappingList.size()) {
					RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, true);
					parentMappings.add(clone);
					continue;
				}
				nxMapping = mappingList.get(listIndex);
				RSMapping orgiMapping = nxMapping;
				parentMappings.add(orgiMapping);
				nxMapping.setGenPlanOrder(true);
				nxMapping.setCreateDepentRequire(true);
				nxMapping.setrQty(qty);
				List<RSMapping> childs = new LinkedList<>();
				nxMapping.setChildMappings(childs);
				// The parent's own merged qty is consumed first, then whole children in order,
				// until one no longer fits.
				for (; listIndex < mappingList.size(); listIndex++) {
					nxMapping = mappingList.get(listIndex);
					BigDecimal mergeQty = nxMapping.getBeforeMergedQty();
					if (qty.compareTo(mergeQty) >= 0) {
						nxMapping.getRequire()
								.update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
						if (nxMapping != orgiMapping) {
							nxMapping.setrQty(mergeQty);
							childs.add(nxMapping);
						}
						qty = qty.subtract(mergeQty);
					} else {
						break;
					}
				}
				// All mappings are covered; any quantity left for this supplier becomes an extra
				// empty-requirement child.
				if (listIndex >= mappingList.size()) {
					if (qty.compareTo(BigDecimal.ZERO) > 0) {
						RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier,
								false);
						childs.add(clone);
					}
					continue;
				}
				nxMapping = mappingList.get(listIndex);
				BigDecimal mergeQty = nxMapping.getBeforeMergedQty();
				if (qty.compareTo(BigDecimal.ZERO) > 0) {
					RSMapping clone = nxMapping.clone();
					clone.setGenPlanOrder(false);
					clone.setCreateDepentRequire(false);
					clone.setBeforeMergedQty(mergeQty.subtract(qty));
					ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);
					nxMapping.setBeforeMergedQty(qty);
					nxMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
					nxMapping.setSupplys(new ArrayList<>(0));
					if (nxMapping != orgiMapping) {
						nxMapping.setrQty(qty);
						childs.add(nxMapping);
					}
					// The remainder clone replaces the slot and listIndex stays put, so the next
					// supplier starts from the uncovered part.
					mappingList.set(listIndex, clone);
				}
			}
			if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
				for (RSMapping parent : parentMappings) {
					try(TraceSpan ts = Tracer.create(MRPDataBalanceResolver.class.getSimpleName() + ".splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
						MRPUtil.splitOrdersByDirectLotPolicy(ctx, parent, cache);
					}
				}
			} else if ("B".equals(batchpolicy)) {
				for (RSMapping parent : parentMappings) {
					try(TraceSpan ts = Tracer.create(MRPDataBalanceResolver.class.getSimpleName() + ".splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
						 MRPUtil.splitOrdersByFixedLotPolicy(ctx, parent, cache);
					} 
				}
			}
			return;
		}
		// An empty ratio map means the split is off; only the batch policy runs.
		if (orgiRatio != null) {
			// 不拆分配额策略
			exeBatchByPolicy(batchpolicy, mapping, cache);
			return;
		}

		BigDecimal origQty = rQty;
		List<Map<Long, BigDecimal>> sypplierList = new ArrayList<>(2);
		int size = 0;
		List<RSMapping> list = new ArrayList<>(16);
		// Each pass must take a positive total from origQty for the loop to move on. The 0L
		// fallback takes all of it and ends the loop.
		SUPPLY_MATCH: while (origQty.compareTo(BigDecimal.ZERO) > 0) {
			Map<Long, BigDecimal> supplierRatio = getSupplierRatio(require, origQty);
			if (supplierRatio.isEmpty() && isbatchpolicy) {
				break SUPPLY_MATCH;// 无供货计划、以供货计划为准、供给不足的时候不拆分母单
			}
			// Without ratios, a mapping that has no children returns here with no batch policy
			// applied.
			if (supplierRatio.isEmpty()) {
				if (!QuotaAllocationUtil.isHaveChild(mapping, false)) {
					return;
				}
				supplierRatio.put(0L, origQty);// 无供货计划、不以供货计划为准，按剩余数量维护供货关系、子需求按母单处理
			}
			for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
				// The first order reuses this mapping; later ones are clones queued as unvisited
				// mappings with empty supplies.
				boolean isFirst = size == 0;
				RSMapping newRsMapping = mapping;
				if (!isFirst) {
					newRsMapping = mapping.clone();
					newRsMapping.setSupplys(new ArrayList<>());
					ctx.calcBalanceDetails().getUnVisitedMappings().add(newRsMapping);
				}
				newRsMapping.setrQty(entry.getValue());
				newRsMapping.setCalDetail(false);
				list.add(newRsMapping);
				origQty = origQty.subtract(entry.getValue());
				size++;
			}
			sypplierList.add(supplierRatio);
		}
		if (size > 0) {
			Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());

			// One id, and one number when batch numbering is on, is made for each order counted in
			// size.
			long[] poIds = ID.genLongIds(size);
			// When getGenBatch() is above zero the array stays empty, and numbers are made one at
			// a time further down.
			String[] poNums = ctx.getGenBatch() <= 0 ? MRPUtil.genBatchPONum(ctx, String.valueOf(reqOrg), size)
					: new String[0];
			int idx = 0;
			for (Map<Long, BigDecimal> supplierRatio : sypplierList) {
				for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
					Long supplier = entry.getKey();
					BigDecimal qty = entry.getValue();

					Long poId = poIds[idx];
					String poNum = ctx.getGenBatch() <= 0 ? poNums[idx] : MRPUtil.genPONum(ctx, String.valueOf(reqOrg));
					// Example: rQty 100, ratios {S1:30, S2:90}. S1 falls short and rQty drops to
					// 70. S2 covers the 70, and its extra 20 becomes a rich mapping. Once rQty is
					// zero, every later entry goes wholly to surplus.
					if (qty.compareTo(rQty) >= 0) {
						qty = qty.subtract(rQty);
						if (rQty.compareTo(BigDecimal.ZERO) > 0) {
							if (QuotaAllocationUtil.isHaveChild(mapping, false)) {// 有子毛需求，递归供给生成订单
								for (RSMapping child : mapping.getChildMappings()) {
									QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum,
											false);
								}
								mapping.getChildMappings().clear();
							}
							if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping)) {// 需求的合并数量大于零，可供给订单
								RSMapping newnxMapping = mapping.clone();
								newnxMapping.setrQty(mapping.getBeforeMergedQty());
								QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId,
										poNum, false);
								ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
								mapping.setBeforeMergedQty(BigDecimal.ZERO);
							}
						}
						if (qty.compareTo(BigDecimal.ZERO) > 0) {// 有富裕分旬方式处理
							RSMapping richMapping = mapping.clone();
							richMapping.setSupplys(new ArrayList<>());
							richMapping.setChildMappings(null);
							richMapping.setrQty(qty);
							QuotaAllocationUtil.setSupplierRSMapping(richMapping, supplier, poId, poNum);
							richMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
									richMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName())); // 设置优化日期
							purQuotaRich.add(richMapping);
						}
						rQty = BigDecimal.ZERO;
					} else {
						rQty = rQty.subtract(qty);// 供给不足，可以直接处理母单供给子单关系
						if (QuotaAllocationUtil.isHaveChild(mapping, true)) {// 有合并需求，分拆供给生成订单
							if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping)
									&& qty.compareTo(mapping.getBeforeMergedQty()) >= 0) {
								qty = qty.subtract(mapping.getBeforeMergedQty());

								RSMapping newnxMapping = mapping.clone();
								newnxMapping.setrQty(mapping.getBeforeMergedQty());
								QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId,
										poNum, false);
								ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
								mapping.setBeforeMergedQty(BigDecimal.ZERO);
								QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum);
							} else {
								mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(qty));
								RSMapping newnxMapping = mapping.clone();
								newnxMapping.setrQty(qty);
								QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId,
										poNum, true);
								ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
							}
						} else if (QuotaAllocationUtil.isHaveChild(mapping, false)) {// 递归供给生成订单
							QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum);
						} else {
							mapping.setBeforeMergedQty(rQty);
							RSMapping splitMapping = mapping.clone();
							splitMapping.setrQty(qty);
							QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(splitMapping, supplier, poId, poNum,
									true);
							ctx.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
						}
					}
					// idx walks sypplierList in the same order that list was filled, so
					// list.get(idx) is the mapping made for this entry.
					QuotaAllocationUtil.setSupplierRSMapping(list.get(idx), supplier, poId, poNum);
					idx++;
				}
			}
		} else {
			exeBatchByPolicy(batchpolicy, mapping, cache);
		}
	}

	/**
	 * A and C split by direct lot and B by fixed lot; any other policy, null included, leaves the
	 * mapping unsplit.
	 */
	private void exeBatchByPolicy(String batchpolicy, RSMapping mapping, Map<Integer, Boolean> cache) {
		if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
			// 订单批量策略处理
			try(TraceSpan ts = Tracer.create(MRPDataBalanceResolver.class.getSimpleName() + ".splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
				MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
			}
		} else if ("B".equals(batchpolicy)) {
			try(TraceSpan ts = Tracer.create(MRPDataBalanceResolver.class.getSimpleName() + ".splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
				MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
			} 
		}
	}

	protected void executeCyclePurQuotaAllocation(Map<Long, List<RSMapping>> specialMappings,
			Map<Long, List<RSMapping>> dynamicMappings, Map<Long, List<RSMapping>> fixedMappings,
			List<RSMapping> purQuotaRich) {
		// 处理指定周期物料供应关系
		for (Map.Entry<Long, List<RSMapping>> specialentry : specialMappings.entrySet()) {
			List<RSMapping> specialList = specialentry.getValue();
			// The period is read from the first mapping of each group, so each list needs at least
			// one element. A missing value becomes 0.
			RequireRowData require = specialList.get(0).getRequire();
			long specialperiod = MRPUtil.convert(
					require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
			dealPurQuotaSpecialCycles(ctx, specialList, specialperiod, purQuotaRich);
		}
		// 处理动态物料供应关系
		for (Map.Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
			List<RSMapping> dynamicList = dynamicentry.getValue();
			RequireRowData require = dynamicList.get(0).getRequire();
			int dynamicperiod = MRPUtil.convert(
					require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
			dealPurQuotaDynamicCycles(ctx, dynamicList, dynamicperiod, purQuotaRich);
		}
		// 处理固定周期物料供应关系
		for (Map.Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
			List<RSMapping> fixedList = fixedEntry.getValue();
			RequireRowData require = fixedList.get(0).getRequire();
			int fixedperiod = MRPUtil.convert(
					require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
			dealPurQuotaFixedCycles(ctx, fixedList, fixedperiod, purQuotaRich);
		}
	}

	protected void dealPurQuotaSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialperiod,
			List<RSMapping> purQuotaRich) {
		// The cycles are walked forward only, which relies on this sort by date.
		MRPUtil.sortRsMappingsByRequireDate(mappings);
		Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
		List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx, specialperiod);
		Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
		// TreeMap gives the merged groups in ascending key order.
		Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
		MergeCycleVo cycleVo = null;
		if (!cycleList.isEmpty()) {
			cycleVo = cycleIts.next();
		}
		for (RSMapping nxmapping : mappings) {
			// An unset merged quantity starts from the requirement quantity.
			if (nxmapping.getBeforeMergedQty() == null) {
				nxmapping.setBeforeMergedQty(nxmapping.getrQty());
			}
			// The origin demand date value must be a long millisecond value; a null value fails
			// this cast.
			Date nxDate = new Date((long) nxmapping.getRequire()
					.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
			boolean isMerge = true;
			// A demand after the last cycle is merged on its own date and ends the search.
			while (cycleVo != null && nxDate.compareTo(cycleVo.getEndDate()) > 0) {
				if (cycleIts.hasNext()) {
					cycleVo = cycleIts.next();
				} else {
					QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
					isMerge = false;
					break;
				}
			}
			if (isMerge) {
				if (cycleVo != null && (nxDate.compareTo(cycleVo.getStartDate()) >= 0)
						&& nxDate.compareTo(cycleVo.getEndDate()) <= 0) {
					QuotaAllocationUtil.mergeCycleRsMapping(ctx, cycleVo.getMergeDate(), rsMappingMap, nxmapping, cache);
				} else {
					QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
				}
			}
		}

		PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);

		for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
			for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
				Map<Long, BigDecimal> supplierRatio = null;
				// With the plan parameter set, surplus supply is netted here and the ratios are
				// passed in, which selects the split branch. Otherwise null makes
				// executePurQuotaAllocation work them out itself.
				if (isbatchpolicy) {
					BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
					supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty);
					rsMapping.setrQty(rQty);
				}
				executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
			}
		}
	}

    protected void dealPurQuotaDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int dynamicperiod,
            List<RSMapping> purQuotaRich) {
        // Mappings must be in date order: the first one seeds the first cycle, and later ones
        // merge forward into it.
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
        for (RSMapping nxMapping : mappings) {
            // Keeps the quantity from before any merge. It is set only when still null, so a later
            // rQty overwrite or a repeated pass cannot replace it.
            if (nxMapping.getBeforeMergedQty() == null) {
                nxMapping.setBeforeMergedQty(nxMapping.getrQty());
            }
            Date nxDate = new Date(
                    ((long) nxMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName())));
            if (dynamicCycleVos.isEmpty()) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
                continue;
            }
            boolean isMatch = false;
            for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
                RSMapping dsMapping = dynamicCycleVo.getRsMapping();
                Date mergeDate = new Date(
                        ((long) dsMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName())));
                // A cycle that has already absorbed dynamicperiod demands on other dates still
                // accepts demands dated the same as its head. A demand that fails requireMatch
                // never joins that cycle.
                if ((dynamicCycleVo.getCount() >= dynamicperiod && mergeDate.compareTo(nxDate) != 0)
                        || !QuotaAllocationUtil.requireMatch(ctx, dsMapping, nxMapping, cache)) {
                    continue;
                }
                // Only a demand on a new date uses up cycle capacity; same-date demands join
                // without raising the count.
                if (mergeDate.compareTo(nxDate) != 0) {
                	dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
                }
                // The demand merges into the cycle head: only DATE is moved to the head's date. The
                // origin demand date is kept, so cycles are always computed from the untouched date.
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, mergeDate, rsMappingMap, nxMapping, cache);
                isMatch = true;
                break;
            }
            // A demand that fits no existing cycle starts its own cycle.
            if (!isMatch) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
            }
        }
        
        PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isbatchpolicy = (boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        
        // TreeMap keys, so cycles are allocated in ascending key order.
        for (Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
            	Map<Long, BigDecimal> supplierRatio = null;
            	// With batch policy on, rQty is replaced by the enriched supply quantity and used
            	// for supplier ratios before allocation. With it off, supplierRatio stays null.
            	if (isbatchpolicy) {
            		BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = this.getSupplierRatio(rsMapping.getRequire(), rQty);
                    rsMapping.setrQty(rQty);
            	}
            	executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
            }
        }
    }

    protected void dealPurQuotaFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int fixedperiod,
            List<RSMapping> purQuotaRich) {
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        Date startdate = null;
        Date nxdate = null;
        Date endDate = null;
        for (RSMapping nxmapping : mappings) {
            if (nxmapping.getBeforeMergedQty() == null) {
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            }
            if (startdate == null) {
                startdate = new Date(
                        ((long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName())));
            }
            nxdate = new Date(
                    ((long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName())));
            endDate = MRPUtil.addDays(startdate, fixedperiod);
            // fixedperiod must be positive or this loop never ends. Windows of fixedperiod days
            // are anchored at the first demand's date and stepped forward until the demand falls
            // before the window end. Example: fixedperiod 7, start day 0, demand on day 15 gives
            // windows 0-7, 7-14, 14-21, and the demand is merged under day 14.
            while (nxdate.compareTo(endDate) >= 0) {
                startdate = MRPUtil.addDays(startdate, fixedperiod);
                endDate = MRPUtil.addDays(startdate, fixedperiod);
            }
            if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, startdate, rsMappingMap, nxmapping, cache);
            } else {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxdate, rsMappingMap, nxmapping, cache);
            }
        }
        
        PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isbatchpolicy = (boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        
        for (Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
            	Map<Long, BigDecimal> supplierRatio = null;
            	if (isbatchpolicy) {
            		BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = this.getSupplierRatio(rsMapping.getRequire(), rQty);
                    rsMapping.setrQty(rQty);
            	}
            	executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
            }
        }
    }

    /**
     * A mapping goes to at most one bucket, checked in the order fixed, dynamic, special. A
     * missing or non-positive material plan drops it from all cycle handling.
     */
    private void initCycleMappings(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings,
                                   Map<Long, List<RSMapping>> fixedMappings, RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        Integer fixedperiod = MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        if (materialPlanId != null && materialPlanId > 0) {
            if (fixedperiod > 0) {
                addRSMapping(fixedMappings, materialPlanId, mapping);
            } else if (dynamicperiod > 0) {
                addRSMapping(dynamicMappings, materialPlanId, mapping);
            } else if (specialperiod > 0) {
                addRSMapping(specialMappings, materialPlanId, mapping);
            }
        }
    }

    private void executeCycleBatch(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings,
                                   Map<Long, List<RSMapping>> fixedMappings) {
        for (Entry<Long, List<RSMapping>> specialentry : specialMappings.entrySet()) {
            List<RSMapping> specialList = specialentry.getValue();
            // Each list holds at least one row and shares one material plan, so the period is read
            // from the first row.
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = require.getLong(RequireField.SPECIFIEDPERIOD.getName()) == null ? 0L
                    : require.getLong(RequireField.SPECIFIEDPERIOD.getName());
            MRPUtil.dealSpecialCycles(ctx, specialList, specialperiod);
        }
        for (Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            Integer dynamicperiod = require.getInteger(RequireField.DYNAMICCYCLE.getName()) == null ? 0
                    : require.getInteger(RequireField.DYNAMICCYCLE.getName());
            MRPUtil.dealDynamicCycles(ctx, dynamicList, dynamicperiod);
        }
        for (Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            Integer fixedperiod = require.getInteger(RequireField.FIXEDPERIOD.getName()) == null ? 0
                    : require.getInteger(RequireField.FIXEDPERIOD.getName());
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch-dealFixedCycles",
                    "executeCycleBatch-dealFixedCycles")) {
                MRPUtil.dealFixedCycles(ctx, fixedList, fixedperiod);
            }
        }
    }

    /**
     * Groups by material plan in insertion order; a new list is created only together with its
     * first element.
     */
    private void addRSMapping(Map<Long, List<RSMapping>> map, long materialPlanId, RSMapping mapping) {
        if (map.get(materialPlanId) == null) {
            List<RSMapping> mappingList = new LinkedList<>();
            mappingList.add(mapping);
            map.put(materialPlanId, mappingList);
        } else {
            List<RSMapping> mappingList = map.get(materialPlanId);
            mappingList.add(mapping);
        }
    }

  /*
   * 依次执行批次策略、库存计划、依赖需求计算、计划订单生成，
   * 再保存RS映射、取消供应、缓存平衡明细与预留数据，最后刷新依赖需求和供应。
   */
  protected void saveDatas() {
    long calcStart = System.currentTimeMillis();
    MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX,
        Integer.valueOf(0));
    requireTbl.clear();

    long stamp = System.currentTimeMillis();
    try (TraceSpan traceSpan = Tracer
        .create("MRPDataBalanceResolver.executeBatchpolicy", "executeBatchpolicy")) {
      executeBatchpolicy();
    }
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))
        || System.currentTimeMillis() - stamp > 10000L) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-executeBatchpolicy llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, RSMappingSize: %s",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp, requireCount,
          supplyCount, ctx.calcBalanceDetails().getUnVisitedSize()));
    }

    stamp = System.currentTimeMillis();
    try (TraceSpan traceSpan = Tracer
        .create("MRPDataBalanceResolver.executeInventoryPlan", "executeInventoryPlan")) {
      executeInventoryPlan();
    }

    MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX,
        Integer.valueOf(ctx.calcBalanceDetails().getUnVisitedMappings().size()));
    // 依赖需求计算
    try (TraceSpan traceSpan = Tracer
        .create("MRPDataBalanceResolver.executeDependentCalcStep", "executeDependentCalcStep")) {
      executeDependentCalcStep();
    }
    dependentCount = requireTbl.size();

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-executeDependentCalcStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-MRPReplaceStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    try (TraceSpan traceSpan =
        Tracer.create("MRPDataBalanceResolver.executePlanOrderStep", "executePlanOrderStep")) {
      executePlanOrderStep();
    }
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-executePlanOrderStep llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format("ctxid: %s, mrprunner-pocount llc: %s, mid: %s, count: %s",
          ctx.getMRPContextId(), llc, materialId, result.getDataAmount()));
    }

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-cachePO llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    List<Map<String, Object>> details = new LinkedList<>();
    try (TraceSpan traceSpan =
        Tracer.create("MRPDataBalanceResolver.saveRSMappings", "saveRSMappings")) {
      saveRSMappings(details);
    }
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-saveRSMappings llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    List<RowData> cops = cancelSupplys(details);
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-cancelSupplys llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    try (TraceSpan traceSpan =
        Tracer.create("MRPDataBalanceResolver.putMaterialDetails", "putMaterialDetails")) {
      putMaterialDetails(details);
    }

    // 保存预留的缓存数据
    saveReserveCache();
    event.setParam(MultiThreadCacheKey.KEY_DETAILS, JSON.toJSONString(
        new int[] {requireCount, supplyCount, detailCnt, dependentCount},
        new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));

    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-cacheDetails llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    stamp = System.currentTimeMillis();
    // 释放平衡明细
    ctx.calcBalanceDetails().clear();
    try (TraceSpan traceSpan =
        Tracer.create("MRPDataBalanceResolver.refreshDependentRequires", "refreshDependentRequires")) {
      refreshDependentRequires();
    }
    try (TraceSpan traceSpan =
        Tracer.create("MRPDataBalanceResolver.refreshCopSupplys", "refreshCopSupplys")) {
      refreshCopSupplys(cops);
    }
    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
      logger.warn(String.format(
          "ctxid: %s, mrprunner-refreshDependentRequires llc: %s, mid: %s, timecost: %s(ms)",
          ctx.getMRPContextId(), llc, materialId, System.currentTimeMillis() - stamp));
    }

    // 按单方案时，将本次运算要删除的单据ID写入缓存
    CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
    RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
    if (cacheDatas.isSelectBillPlan()) {
      if (!requireDataModel.getSelectPlanDeleteOrderIds().isEmpty()) {
        MRPCacheManager.getInst().putData(ctx,
            MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), materialId),
            JSON.toJSONString(requireDataModel.getSelectPlanDeleteOrderIds(),
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
      }
      if (!requireDataModel.getSelectPlanDeleteCollIds().isEmpty()) {
        MRPCacheManager.getInst().putData(ctx,
            MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), materialId),
            JSON.toJSONString(requireDataModel.getSelectPlanDeleteCollIds(),
                new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
      }
      requireDataModel.getSelectPlanDeleteCollIds().clear();
      requireDataModel.getSelectPlanDeleteOrderIds().clear();
    }

    if (isDynamicBOM) {
      // 动态BOM时清理BOM结构数据
      bomTbl.clear();
    }
  }

  protected void saveReserveCache() {

    for (Map.Entry<String, List<Map<String, Object>>> entry : ctx.getReserveCacheData().entrySet()) {
      MRPCacheManager.getInst().setReserveCache(ctx, entry.getKey(), entry.getValue());
      MRPCacheManager.getInst().putData(ctx,
          MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), entry.getKey()),
          String.valueOf(entry.getValue().size()));
    }
    for (Map.Entry<String, Set<String>> entry : ctx.getRemovePlanOrders().entrySet()) {
      MRPCacheManager.getInst().putSubData(ctx, "reserve_record_po_removee",
          MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(ctx.getMRPContextId(), entry.getKey()),
          JSON.toJSONString(entry.getValue()));
    }

    PlanModel planModel = ctx.getService(PlanModel.class);
    boolean isReserve = planModel.isReserve();
    String ocpWeakReserve = planModel.getOcpWeakReserve();
    isReserve = isReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1");
    Map<String, ReserveData> reserveDatas = supplyTbl.getReserveDatas();
    Map<String, Integer> r2Row = supplyTbl.getR2Row();
    Map<String, Integer> s2Col = supplyTbl.getS2Col();
    if (isReserve && reserveDatas != null) {
      for (Map.Entry<String, Integer> row : r2Row.entrySet()) {
        for (Map.Entry<String, Integer> col : s2Col.entrySet()) {
          ReserveData reserveData =
              reserveDatas.get(String.valueOf(row.getValue()) + '-' + String.valueOf(col.getValue()));
          BigDecimal useWeakQty = reserveData == null ? BigDecimal.ZERO
              : reserveData.getOrigWeakReserveQty().subtract(reserveData.getWeakReserveQty());
          if (useWeakQty.compareTo(BigDecimal.ZERO) > 0) {
            String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(),
                String.format("%s\u0001%s", row.getKey(), col.getKey()));
            MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey,
                useWeakQty.toPlainString());
          }
        }
      }
    }
  }

  protected void executeInventoryPlan() {
    Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
    if (cfgValue) {
      new MRPInventoryPlanStep(ctx).execute();
    }
  }

  // 缓存平衡明细
  protected void putMaterialDetails(List<Map<String, Object>> details) {
    String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
    if ("BY_SPLIT".equals(detailSaveMode)) {
      int batch = getDetailSaveBatch();
      if (!details.isEmpty()) {
        MRPCacheManager.getInst().setMaterialDetails2(ctx, materialId, details, batch,
            savedBatchCnt++);
      }
      MRPCacheManager.getInst().putData(ctx,
          MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), materialId),
          String.valueOf(detailCnt));
    } else {
      Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
      for (Map<String, Object> detail : details) {
        String material = String.valueOf(detail.get("material"));
        List<Map<String, Object>> ds =
            detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
        ds.add(detail);
      }
      for (Map.Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
        MRPCacheManager.getInst().setMaterialDetails(ctx, entry.getKey(), entry.getValue());
        MRPCacheManager.getInst().putData(ctx,
            MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), entry.getKey()),
            String.valueOf(entry.getValue().size()));
      }
    }
  }

  protected void executeSafeInvRequireAdvanceStep() {
    new MRPMSafeInvResolveStep(ctx).execute();
  }

  /**
   * 执行依赖需求计算。
   */
  protected void executeDependentCalcStep() {
    (isExtendedSteps() ? new MRPMDependentReqNewStep(ctx) : new MRPMDependentReqStep(ctx)).execute();
  }

  /** Whether the run takes the extended balance and dependent-requirement steps. */
  private boolean isExtendedSteps() {
    return (Boolean) ctx.getCfgValue(EnvCfgItem.EXTENDED_BALANCE_ENABLED);
  }

  protected MRPDataBalanceResult executeBalanceStep() {
    boolean isReplaceBalance =
        groupMIds != null && !groupMIds.isEmpty() && !bomTbl.isDependReplaceGroup(materialId)
            || !invPlanKey2Require.isEmpty();
    MRPMDataBalanceStep step = isExtendedSteps()
        ? new MRPMDataBalanceNewStep(ctx, isReplaceBalance) : new MRPMDataBalanceStep(ctx, isReplaceBalance);
    return (MRPDataBalanceResult) step.execute();
  }

  protected PlanOrderCreateResult executePlanOrderStep() {
    result = (PlanOrderCreateResult) new MRPMCreatePlanOrder(ctx).execute();
    return result;
  }

  protected Long getSupplyKey(RowData supply) {
    Long bill_id =
        MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
    Long billentry_id =
        MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
    return billentry_id > 0L ? billentry_id : bill_id;
  }

    protected void saveRSMappings(List<Map<String, Object>> details) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            if (!mapping.isCalDetail()) {
                continue;
            }
            RequireRowData require = mapping.getRequire();
            List<RowData> supplys = mapping.getSupplys();
            boolean isInvLevel = MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()),false);
            boolean is_inv_water_level = MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()),false);
            if(isInvLevel){
                InvPlanUtil.updateInvRequireFields(ctx,require,require.getValue(RequireField.PRODUCTIONORGUNIT.getName()),require.getValue(RequireField.MATERIAL.getName()));
            }
            int mAttr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
            if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
                mAttr = MaterialAttribute.STORAGEPART.getValue();
            }
            if(mapping.getPoList()!=null) {
                BigDecimal virtualQty = mapping.getVirtualQty();
                for (SimplePlanOrder spo : mapping.getPoList()) {
                    HashMap entry = new HashMap();
                    BigDecimal rQty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
                    String exceptionMsg = spo.getExceptionMsg();
                    String exceptionNumber = spo.getExceptionNumber();
                    entry.put("materialattr", mAttr);
                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
                    entry.put("tracknumber",require.getValue(RequireField.TRACKNUMBER.getName()));
                    Object supplyAuxpty = require.getLong(RequireField.SUPPLY_MATERIALFLEXPROPS.getName());
                    supplyAuxpty = supplyAuxpty == null ? spo.getAuxProperty() : supplyAuxpty;

                    if (supplyAuxpty != null) {
                        entry.put("supplyauxpty", supplyAuxpty);
                    }

                    //库存水位占用
                    if(isInvLevel || is_inv_water_level){
                        exceptionMsg = MRPUtil.appendExceptionMsg(exceptionMsg, ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]));
                        exceptionNumber = MRPUtil.appendExceptionNumber(exceptionNumber, "98");
                    }

                    String poNum = getPoNum(spo, mAttr);
                    String key  = String.format("%s\u0001%s",requireDataModel.getOutputType(),poNum);
                    if(ctx.getPoNum2InvRequireQty().get(key)!=null && isInvLevel) {
                        require.update(DefaultField.RequireField.__INV_PO_QTY__.getName(),ctx.getPoNum2InvRequireQty().get(key));
                    }
                    rQty = DataBalanceUtil.getDetailQty(rQty, virtualQty, require);
                    if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                        continue;
                    }
                    Long supplyDate = spo.getSupplyDate();
                    if (supplyDate == null) {
                        if(require.getValue(RequireField.BATCHPOLICYRICHDATE.getName())!=null){
                            supplyDate = MRPUtil.convert(require.getValue(RequireField.BATCHPOLICYRICHDATE.getName()),0L);
                        }
                    }
                    Long date = supplyDate == null ? (Long) require.getValue(RequireField.DATE.getName()) : supplyDate;
                    if (!mapping.isClearRequire()) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                        entry.put("demandqty", rQty);
                        if (MRPUtil.isNeedReserve(ctx, require)) {
                            if(isRemovePO(ctx,String.valueOf(require.getValue(RequireField.__PLAN_TAG__.getName())))) {
                                String billKey = String.format("%s-%s", outputType, spo.getId());
                                Set<String> removePo = ctx.getRemovePlanOrders()
                                        .computeIfAbsent(String.valueOf(require.getValue(RequireField.MATERIAL.getName())),k -> new HashSet<>(16));
                                removePo.add(billKey);
                            }else{
                                spo.setNumber(poNum);
                                spo.setSupplyDate(date);
                                spo.setQty(rQty);
                                addReserveCacheData(ctx, spo, require, outputType);
                            }
                        }
                    } else {
                        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
                    }
                    updateDetailBomId(poNum,entry);
                    String bt = ctx.getRelatedSupplyBillType(mAttr);
                    entry.put("supplybilltype", bt == null ? ResManager.loadKDString("新建计划订单", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]) : bt);
                    entry.put("supmaterial", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("supplybillf7", outputType);
                    entry.put("supplyqty", rQty);
                    entry.put("originsupplyqty", rQty);
                    entry.put("supplydate", date);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                    entry.put("supplybillentryseq", 0);
                    entry.put("supplyorg", spo.getProductOrgUnit());
                    entry.put("supplybillid", spo.getId());
                    entry.put("supplybillno", poNum);
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("supplyoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));
                    entry.put("supplantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
                    if (spo.getAdjustFlag() != null) {
                        entry.put("adjustqty", spo.getQty());
                        entry.put("adjustdate", spo.getAdjustDate());
                        entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
                        entry.put("supplydate", spo.getAdjustDate());
                    }
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    Long supply_tracknumber = require.getLong(RequireField.SUPPLY_TRACKNUMBER.getName());
                    Object isTrackMatch = require.getValue(RequireField.IS_TRACK_MATCH.getName());
                    // 如果已匹配上追踪供给那么赋值追溯供给追踪号
                    if(MRPUtil.convert(isTrackMatch, false)) {
                        entry.put("suptracknumber", supply_tracknumber != null ? supply_tracknumber : spo.getTrackNumber());
                    }
                    // 其它缺省字段赋值
                    entry.put("supplyproject",spo.getProject());
                    entry.put("supplysupplier",spo.getSupplier());
                    entry.put("supplyplanscope",spo.getPlanScope());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
            if(supplys!=null) {
                BigDecimal rQty = MRPUtil.convert(require.getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);

                for (RowData supply : supplys) {
                    HashMap entry = new HashMap();
                    entry.put("materialattr", mAttr);
                    //记录原材料和组织对应关系
                    String key = supply.getValue(SupplyField.MATERIAL.getName())+"\u0001"+supply.getValue(SupplyField.SUPPLYORGUNIT.getName());
                    midAndOrg2mAttr.putIfAbsent(key,mAttr);
                    // 模拟单据时计算订单日期
                    if(ctx.getCustomParams("simulationbillid")!=null){
                        calcOrderDate(require,supply);
                    }
                    //库存占用
                    if(isInvLevel || is_inv_water_level){
                        markInvLevelRequireOccupySupply(supply);
                    }

                    boolean isNewCreateBill = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
                    BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()),BigDecimal.ZERO);
                    // 需求大于等于供给时扣减需求；否则供给取剩余需求数量
                    if(rQty.compareTo(sQty)>=0){
                        rQty = rQty.subtract(sQty);
                    }
                    else{
                        sQty = rQty;
                    }
                    // 库存水位需求使用已记录的占用数量
                    String invBillKey = String.format("%s\u0001%s",supply.getString(SupplyField.BILL_ENTITY.getName()),supply.getString(SupplyField.BILLNUMBER.getName()));
                    if(isInvLevel && ctx.getPoNum2InvRequireQty().get(invBillKey)!=null){
                        sQty = ctx.getPoNum2InvRequireQty().get(invBillKey);
                        supply.update(DefaultField.SupplyField.QTY.getName(),sQty);
                        if(sQty.compareTo(BigDecimal.ZERO)<=0){
                            continue;
                        }
                    }
                    if((!isInvLevel && !is_inv_water_level) || isNewCreateBill) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                        entry.put("demandqty", sQty);
                    }else{
                        entry.put("demandqty", BigDecimal.ZERO);
                    }
                    if(sQty.compareTo(BigDecimal.ZERO)==0 && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                        logger.warn(String.format("mrprunner-save-detail-require: %s", require));
                        logger.warn(String.format("mrprunner-save-detail-supply: %s", supply));
                    }
                    // 新建供给单据更新BOM信息
                    if(isNewCreateBill){
                        updateDetailBomId(supply.getString(SupplyField.BILLNUMBER.getName()),entry);
                    }
                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    putSupplyDetail(ctx, entry, supply, llc);
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                    if (isSelectBillPlan) {
                        Map<Long, BigDecimal> billIdQtys = mid2billIdQtys.computeIfAbsent(String.valueOf(supply.getValue(SupplyField.MATERIAL.getName())), k-> new HashMap<>(16));
                        Long supplyKey = getSupplyKey(supply);
                        BigDecimal qty = billIdQtys.getOrDefault(supplyKey, BigDecimal.ZERO);
                        qty = qty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                        billIdQtys.put(supplyKey, qty);
                    }
                }
            }
            if (mapping.getPoList()==null || mapping.getPoList().isEmpty()) {
                if(supplys==null || supplys.isEmpty()){
                    HashMap entry = new HashMap();
                    entry.put("materialattr", mAttr);
                    putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                    Object isMergeReq = require.getValue(RequireField.__IS_MERGE_.getName());
                    if (isMergeReq == Boolean.TRUE) {
                        entry.put("ismerge", isMergeReq);
                        entry.put("mergebillno", require.getValue(RequireField.__MERGE_REQBILL_NUM_.getName()));
                        entry.put("mergebillentryseq", require.getValue(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
                        entry.put("mergebillid", require.getValue(RequireField.__MERGE_REQBILL_ID_.getName()));
                        entry.put("mergebillentryid", require.getValue(RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
                    } else if (require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) == null && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-oom-require-data, mid: %s, rowdatas: %s", materialId, require));
                    }
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
        }
    }

    /**
     * 更新下层BomId
     */
    private void updateDetailBomId(String poNum,Map<String, Object> entry) {
        Integer bomIdx = ctx.getPo2BomIdx().get(poNum);
        if (bomIdx!=null) {
            RowData bomData = ctx.bomDatas().fetchRow(bomIdx);
            String superBomId = String.valueOf(bomData
                .getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()));
            if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
                superBomId = String.valueOf(bomData
                    .getValue(DefaultField.BOMField.BOMID.getName()));
            }
            entry.put("parentbomid", superBomId);
            entry.put("bomversion",
                bomData.getValue(DefaultField.BOMField.BOMVERSION.getName()));
        }
    }

    /**
     * 库存水位占用将供给标记为异常
     */
    private void markInvLevelRequireOccupySupply(RowData supply) {
        String exceptionNumber = MRPUtil.convert(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), "");
        if(!exceptionNumber.contains("98")){
            String exceptionMsg = ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]);
            exceptionNumber = "98";
            supply.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), true);
            exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
            exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
            supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
            supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
        }
    }

    private boolean isRemovePO(IMRPEnvProvider ctx,String tag){
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        if(check.isEmpty()){
            check.add(0L);
        }
        if("null".equals(tag) || StringUtils.isBlank(tag)){
            tag = "0";
        }
        return !check.contains(Long.valueOf(tag));
    }

    /**
     * 生成预留数据缓存
     */
    private void addReserveCacheData(IMRPEnvProvider provider, SimplePlanOrder po, RequireRowData require, String outPutType) {
        Long material = require.getLong(RequireField.MATERIAL.getName());
        String reservedType = require.getString(RequireField.RESERVEDTYPE.getName());
        boolean isWeak = StringUtils.equals(reservedType, "B");
        Object reserve_billno = require.getValue(RequireField.RESERVE_BILLNO.getName());
        Object reserve_billid = require.getValue(RequireField.RESERVE_BILLID.getName());
        Object reserve_billentryid = require.getValue(RequireField.RESERVE_BILLENTRYID.getName());
        Object reserve_billentryseq = require.getValue(RequireField.RESERVE_BILLENTRYSEQ.getName());
        String bill_obj = outPutType;
        Object billNo = require.getValue(RequireField.BILLNUMBER.getName());
        Object billId = require.getValue(RequireField.BILLID.getName());
        Object billEntryId = require.getValue(RequireField.BILLENTRYID.getName());
        Object billEntrySeq = require.getValue(RequireField.BILLENTRYSEQ.getName());
        String billEntity = require.getString(RequireField.BILL_ENTITY.getName());
        // 预留下游单据为空时用来源生成预留。
        if (reserve_billid == null) {
            reserve_billno = billNo;
            reserve_billid = billId;
            reserve_billentryid = billEntryId;
            reserve_billentryseq = billEntrySeq;
            bill_obj = billEntity;
        }
        Map<String, Object> resMap = new HashMap<>(32);
        resMap.put("ori_bill_obj", billEntity);
        resMap.put("ori_bill_no", billNo);
        resMap.put("ori_bill_id", billId);
        resMap.put("ori_billentry_id", billEntryId);
        resMap.put("ori_billentry_seq", billEntrySeq);
        resMap.put("bill_obj", bill_obj); // 下游单据类型
        resMap.put("r_sale_org", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        resMap.put("r_biz_date", require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? require.getLong(RequireField.DATE.getName()) : require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        resMap.put("s_biz_date", po.getSupplyDate());
        resMap.put("bill_no", reserve_billno);
        resMap.put("bill_id", reserve_billid);
        resMap.put("billentry_id", reserve_billentryid);
        resMap.put("billentry_seq", reserve_billentryseq);
        resMap.put("s_org", po.getProductOrgUnit());
        resMap.put("bal_obj", outPutType);
        resMap.put("bal_id", po.getId());
        resMap.put("s_billnum", po.getNumber());
        resMap.put("bal_entryid", po.getId());
        resMap.put("s_materiel", material);
        resMap.put("s_unit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("s_baseunit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("qty", po.getQty());
        resMap.put("base_qty", po.getQty());
        resMap.put("ori_qty", po.getQty());
        resMap.put("isweak", isWeak);
        resMap.put("isNew", "1");
        resMap.put("change_type", "1");
        resMap.put("create_date", new Date());
        resMap.put("creater", RequestContext.get().getCurrUserId());
        resMap.put("reservesource", "MRP");
        resMap.put("priority", require.getInteger(RequireField.__PRIORITY_LEVEL__.getName()));
        resMap.put("isgenreserve", MRPUtil.convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), false));
        List<Map<String, Object>> list = provider.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
        list.add(resMap);
    }

    /**
     * 以供给的日期和供给组织计算需求的订单日期，计算后还原需求的日期和供给组织
     * @param require 需求行
     * @param supply 供给行
     */
    private void calcOrderDate(RequireRowData require, RowData supply) {
    	// The requirement's own date and supply org are swapped out only for the duration of
    	// calcDate, then restored. calcDate then works from the supply's date, org and quantity.
    	// The start and end dates are cleared so they are recomputed, and they keep the newly
    	// computed values after the restore.
    	Long date = (Long)require.getValue(DefaultField.RequireField.DATE.getName());
    	Long supplyDate = (Long)supply.getValue(DefaultField.SupplyField.DATE.getName());
    	require.update(DefaultField.RequireField.DATE.getName(), supplyDate);
    	require.update(DefaultField.RequireField.__END_DATE__.getName(), null);
    	require.update(DefaultField.RequireField.__START_DATE__.getName(), null);
    	String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    	require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
    	MRPUtil.calcDate(require, MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO), ctx);
    	require.update(DefaultField.RequireField.DATE.getName(), date);
    	require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supplyOrgId);
    }

    private void addDetails(List<Map<String,Object>> details, HashMap<String,Object> entry) {
    	String mid = MRPUtil.convert(entry.get("material"), ""); //材料ID
    	BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"), BigDecimal.ZERO); //需求量
		BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO); //供给量
		// Only details within the quantity limit are counted and kept. Otherwise the error reports
		// the larger of the two quantities.
		if (!MRPUtil.isExceededQty(requireQty) && !MRPUtil.isExceededQty(supplyQty)) {
			this.detailCnt++;
			details.add(entry);
			/*
			 * 按拆分进行批量保存明细
			 */
			String detailSaveMode = (String)ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
			if ("BY_SPLIT".equals(detailSaveMode)) {
				int batch = this.getDetailSaveBatch();
				// In BY_SPLIT mode the list is flushed every batch entries with a batch index that
				// starts at 0. With batch 5000, the 5000th detail writes index 0 and clears the
				// list. Entries past the last full batch stay in details.
				if (detailCnt % batch == 0) {
					MRPCacheManager.getInst().setMaterialDetails2(ctx, this.materialId, details, batch, this.savedBatchCnt++);
					details.clear();
				}
			}
		}
		else {
			String[] materialData = ctx.getMaterialDataById(mid);
			throw new MRPBizException(Errors.getDetailExceededQtyError(), 
							new Object[] {
								materialData[0],
								entry.get("billno"),
								entry.get("billentryseq"),
								(requireQty.compareTo(supplyQty)>=0?requireQty.toPlainString():supplyQty.toPlainString())
							});
		}
    }

    /**
     * 批量保存明细的批次数
     * @return 配置的批次数，未配置或不大于0时为5000
     */
    private int getDetailSaveBatch() {
    	// A configured value of zero or less falls back to 5000.
    	int batch = (int)ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
    	if (batch <= 0)
    		batch = 5000;
    	return batch;
    }

    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
    	// Only purchased parts can be renumbered through the result's number map. Every other case
    	// keeps the plan order's own number.
    	if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
			return spo.getNumber();
		}
		if (this.result.getNumMap().isEmpty()) {
			return spo.getNumber();
		}
		// String.valueOf turns a missing mapping into the text "null", which is why that text is
		// checked below.
		String num = String.valueOf(this.result.getNumMap().get(spo.getNumber()));
		if (num == null || "null".equalsIgnoreCase(num)) {
			return spo.getNumber();
		}
		return num;
    }

    /**
     * 取消所有未锁定的供给
     * @param details 缓存明细数据
     * @return 手工创建的计划件供给
     */
    protected List<RowData> cancelSupplys(List<Map<String,Object>> details) {
    	//获取MRP引擎供给表数据
    	SupplymentDataTable supplys = this.ctx.supplyDatas();
		//获取MRP引擎需求表数据
    	RequireDataModel requireDataModel = this.ctx.getService(RequireDataModel.class);
    	//创建用于集合存储RowData的集合cops
    	List<RowData> cops = new ArrayList<>(16);
    	CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
    	//缓存中判断是否是据单计划模式
    	boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
    	Map<String, Map<Long, BigDecimal>> mid2billQtyRatio = new HashMap<>(this.mid2billIdQtys.size());
    	Map<String, Map<Long, BigDecimal>> mid2billCancelQty = new HashMap<>(this.mid2billIdQtys.size());
    	// size() is read on every pass, so rows filled in by a split during the loop are also
    	// visited if fill adds them to this table.
    	for (int i=0; i<supplys.size(); i++) {
    		//获取需要处理的供给行
    		RowData supply = supplys.fetchRow(i);
    		Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
    		Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
    		String modelID = (String) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());
    		BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);// 整单调整策略
    		
    		Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());
    		// 获取供给库存层计划扣减标识
    		Boolean invLevelOccupied = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
    		// 判断是否是新创建的供给单据
    		boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
    		// Newly created supply bills produce no cancellation detail at all.
    		if (!isPoSup) {
    			// Manually created planned-part supplies are returned instead of cancelled. Their
    			// flag is cleared in both the row and the table so a later pass does not see it.
    			if (isManualCop != null && (boolean)isManualCop) {// 手工创建的计划件数据
    				cops.add(supply);
    				// 在取消创建供给行的时候，去掉手工创建标识
    				supply.update(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(),null);
    				supplys.updateValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), i,null);
    			} else {
    				Long billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0l);
    				Long billEntryId =  MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0l);
    				// Without an entry ID the bill ID is used, so the key still matches the
    				// reservation map built the same way.
    				if (billEntryId <= 0) { //无分录ID时以单据ID代替
    					billEntryId = billId;
    				}
    				String key = String.format("%s-%s", billId, billEntryId);
    				//获取MRP引擎中缓存的供应占用数据
    				ReserveData reserveData = supplyTbl.getS2Reserve().get(key);
    				if (null != reserveData) {
    					// The surplus is recalculated before subReserveQty so the subtraction
    					// starts from the current reservation state.
    					reserveData.calculateSupplySurplusQty();
    				}
    				
    				if (!((isLocked != null && (Boolean)isLocked) || (isReplace != null && (Boolean)isReplace))) { //未锁定且非替代
						//缓存过占用的数据，则进行浮动占用的计算
						if (null != reserveData && reserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0) {//有占用的供应： 校验是否需要减少供应占用
							BigDecimal qty = supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()) ;//供给数
							BigDecimal surplusQty = reserveData.subReserveQty(qty); //占用的供应需减去当前供应的部分数
							// When the occupation covers this supply, its quantity is zeroed and
							// no detail is written. Otherwise only the shortfall is left to
							// cancel. For example, with a remainder of -5 after subtracting a
							// supply of 15, the supply quantity becomes 5.
							if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) { //占用的数量不小于供应，当前供应不调整
								supply.update(DefaultField.SupplyField.QTY.getName(), BigDecimal.ZERO);
								//不进行任何处理
								continue;
							} else { //占用的数量不够供应扣减，当前供应需减去不足部分
								qty = surplusQty.negate();
								supply.update(DefaultField.SupplyField.QTY.getName(), qty);
							}
						} 
    				
	    				HashMap<String, Object> entry = new HashMap<>();
	    				entry.put("material", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));//物料
	    				entry.put("configuredcode", supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));
	    				
	    				BillAdjustStrategy adjustStrategy = BillAdjustStrategy.CANCEL;//默认取消
	    				/*
						 * 此供给是扣减了需求的库存层供给，需重置对应的需求值并且输出调整建议为不调整
						 * <b>关联功能：库存层计划 </b><br>
						 */
						if (Boolean.TRUE.equals(invLevelOccupied)) {
							String invRequireKey = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__INV_REQUIRE_KEY_.getName()), "");
							// 获取库存层计划出产生的需求数据
							RequireRowData requireRowData = ctx.getInvPlanKey2Require().get(invRequireKey);
							// 缓存的库存层计划扣减的供给数据
							Map<String, BigDecimal> supplyQtyMap = ctx.getSupplyOccupyQty().get(invRequireKey);
							// 保存差异数量
							if (requireRowData != null && supplyQtyMap != null) {
								String sk = String.format("%s-%s", supply.getValue(DefaultField.SupplyField.BILLID.getName()), supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
								BigDecimal qty = supplyQtyMap.getOrDefault(sk, BigDecimal.ZERO);
								// 如果之前已有占用
								if (qty.compareTo(BigDecimal.ZERO) > 0) {
									BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO); // 供给量
									// 如果原始供给数量大于占用数量，则对供给进行拆分出
									if (qty.compareTo(sQty) < 0) {
										// Only the part above the occupied quantity is split off.
										// Its inventory-level flag is cleared so the split row is
										// not handled as occupied.
										RowData split = supplys.split(supply, sQty.subtract(qty), ctx);
										split.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), null);
										supplys.fill(split);
									}
									// Stores occupied minus supplied. This goes negative when the
									// supply exceeds the occupation: 8 occupied and 10 supplied
									// stores -2.
									supplyQtyMap.put(sk, qty.subtract(sQty));
								}
								putRequireDetail(this.ctx, entry, requireRowData, false, this.llc);
								entry.put("demandqty", supply.getValue(DefaultField.SupplyField.QTY.getName()));
							}
							// Inventory-level occupied supplies always get no adjustment, even
							// when no matching requirement or occupation map is found.
							adjustStrategy = BillAdjustStrategy.NONE;
							markInvLevelRequireOccupySupply(supply);
						} 
	    				putSupplyDetail(this.ctx, entry, supply, this.llc);
	    				
	    				entry.put("adjustsuggest", adjustStrategy.getAlias());
	    				entry.put("eventid", this.event.getEventId());
	    				entry.put("resolverip", AbstractMRPRunner.getIP());
	    				
	    				boolean isRecordOOR = ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
	    				
	    				// 处理【库存数据】超出计算范围的异常，不允许直接输出调整建议
	    				boolean isRemoveStorageSupply = isRemoveStorageSupply(supply);
	    				if (isRemoveStorageSupply) {
	    					String exceptionMsg = ResManager.loadKDString("\u5e93\u5b58\u6570\u636e\u8d85\u51fa\u8ba1\u7b97\u8303\u56f4", "MRPDataBalanceResolver_6", "mmc-mrp-mservice-calcnode", new Object[] {});
	    					String exceptionNumber = "103";
	    					exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
	    					exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
	    					supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
	    					supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
	    				}
	    				
	    				// A supply carrying an exception number produces a detail only when the
	    				// out-of-range strategy records exception tags.
	    				if (!MRPUtil.hasExceptionSupply(String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))) || isRecordOOR) {
			    			// The key joins material and supply org with a 0x01 separator,
			    			// matching the keys of midAndOrg2mAttr. The attribute map is consulted
			    			// only when the row has no attribute or has OTHER.
			    			String supplyKey = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())) + (char)0x01 + String.valueOf(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
			    			Integer mAttr = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()), Integer.valueOf(MaterialAttribute.OTHER.getValue()));
			    			if (mAttr == null || MaterialAttribute.OTHER.getValue() == mAttr) { //供给行中未传
			    				mAttr = this.midAndOrg2mAttr.getOrDefault(supplyKey, MaterialAttribute.OTHER.getValue());
			    			}
			    			
			    			entry.put("materialattr", mAttr); //物料属性
			    			
			    			entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())); //异常编号
			    			entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())); //异常信息
			    			if (!entry.containsKey("ismerge")) {
			    				entry.put("ismerge", 0);
			    			}
			    			//整单调整或不调整策略下的富余供应不调整
			    			Object hasWholeAdjust = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
			    			// Under whole or no-adjust strategies, a supply flagged by whole
			    			// adjustment is forced to no adjustment and gets exception number 99
			    			// appended.
			    			if (hasWholeAdjust != null && (BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType)) {
			    				boolean isCancel = MRPUtil.convert(hasWholeAdjust, false);
			    				if ( isCancel) {
			    					String exceptionMsg = BillSplitStrategy.WHOLE == ajustType ? ResManager.loadKDString("\u6574\u5355\u8c03\u6574\u7b56\u7565\uff0c\u4e0d\u8c03\u6574\u7684\u4f9b\u5e94\u5bcc\u4f59\u91cf", "MRPDataBalanceResolver_8", "mmc-mrp-mservice-calcnode", new Object[] {}) : ResManager.loadKDString("\u8c03\u6574\u7b56\u7565\u4e3a\u4e0d\u8c03\u6574\uff0c\u5bcc\u4f59\u4f9b\u5e94\u4e0d\u4ea7\u751f\u8c03\u6574\u5efa\u8bae", "MRPDataBalanceResolver_9", "mmc-mrp-mservice-calcnode", new Object[] {});
			    					String exceptionNumber = "99"; //不进行调整
			    					exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
			    					exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
			    					 
			    					entry.put("sexpnumber", exceptionNumber);//异常编号
			    					entry.put("sexpmsg", exceptionMsg);//异常信息
			    					entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
			    				}
			    			}
			    			 
			    			 //浮动供应计划范围处理
			    			 if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
			    				entry.put("adjustqty", entry.get("originsupplyqty"));
			    				Long supplyScope = MRPUtil.convert(entry.get("supplyplanscope"), 0L);
								if (supplyScope <= 0) {
									PlanModel planModel = this.ctx.getService(PlanModel.class);
									String material = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())); //材料：当前的供应物料
				        			Long supplyOrg = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
				        			String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrg.toString(), material);
				        			
				        			SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(supplyOrg.toString(), new SupplyStruct());
				        			supplyScope = DataBalanceUtil.getSupplyPlanScope(ctx, ss, supplyOrg, material, true, cacheKey, supply);
									entry.put("supplyplanscope", supplyScope);
									//需要将调整建议更新到供应数据中和供应数据绑定，便于调整量计算
									supply.update(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(), supplyScope);
								}
			    			 }
			    			 
			    			 addDetails(details, entry);
			    			/*
		        			 * 据单计划模式下，累计已记录单据的取消数量
		        			 */
		        			if(isSelectBillPlan) {
		        				Map<Long, BigDecimal> billQtyMap = this.mid2billIdQtys.get(String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())));
		        				Long supplyIDKey = getSupplyKey(supply);
		        				if(billQtyMap != null && billQtyMap.get(supplyIDKey) != null) {
		        					Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.computeIfAbsent(String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())), k -> new HashMap<>(16));
		        					BigDecimal cancelQty = billCancelQtyMap.getOrDefault(supplyIDKey, BigDecimal.ZERO);
		        					cancelQty = cancelQty.add(MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
		        					billCancelQtyMap.put(supplyIDKey, cancelQty);
		        				}
		        			}
	    				}
	    				
    				}
    			}
    		} 
    	}
    	
    	/*
    	 * 计算各单据计划量占计划量与取消量之和的比例，并写入缓存
    	 */
    	
    	for (Map.Entry<String, Map<Long, BigDecimal>> entry : this.mid2billIdQtys.entrySet()) {
    		Map<Long, BigDecimal> billQtyMap = entry.getValue();
    		// A bill with no recorded cancellation gets a ratio of 1 when its planned quantity is
    		// positive.
    		Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.getOrDefault(entry.getKey(), new HashMap<>(0));
    		Map<Long, BigDecimal> billQtyRatioMap = mid2billQtyRatio.computeIfAbsent(entry.getKey(), k -> new HashMap<>(billQtyMap.size()));
    		for (Map.Entry<Long, BigDecimal> e : billQtyMap.entrySet()) {
    			// The ratio is planned / (planned + cancelled), kept to 10 decimals. For example,
    			// 30 planned and 10 cancelled gives 0.75. A sum of zero or less is skipped, which
    			// avoids dividing by zero.
    			BigDecimal sumQty = e.getValue().add(billCancelQtyMap.getOrDefault(e.getKey(), BigDecimal.ZERO));
    			if(sumQty.compareTo(BigDecimal.ZERO) > 0) {
        			BigDecimal ratio = e.getValue().divide(sumQty, 10, RoundingMode.HALF_DOWN);
        			billQtyRatioMap.put(e.getKey(), ratio);
    			}
    		}
    	}
    	for(Map.Entry<String, Map<Long, BigDecimal>> entry : mid2billQtyRatio.entrySet()) {
    		// One JSON map of bill key to ratio is cached per material, keyed by context id and
    		// material.
    		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependSupplyKey(ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
    	}
    	return cops;
    }

	/**
     * <b color='crimson'>只处理库存数据！</b><br>
     * 处理【库存数据】超出计算范围的异常，不允许直接输出调整建议
     * @param supply 供给数据
     * @return 库存数据对所有需求组织都不可用时为true
     */
    protected boolean isRemoveStorageSupply(RowData supply) {
    	PlanModel planModel = ctx.getService(PlanModel.class);
    	Set<String> requireOrgs = planModel.getRequirorgs();
    	// 判断是否是库存数据
    	Boolean isStorageSupply = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
		// Returns true only when no requirement org can use the storage data, including when there
		// are no requirement orgs. Non-storage supply always returns false.
		if (isStorageSupply) {
			boolean isRemove = true;
			for (String requireOrg : requireOrgs) {
				if (DataBalanceUtil.isEnableStorageSupply(ctx, supply, requireOrg, false)) {
					isRemove = false;
					break;
				}
			}
			return isRemove;
		}
		return false;
	}

	/**
     * 将计划件供给按物料写入缓存
     * @param cops 计划件范围
     */
    protected void refreshCopSupplys(List<RowData> cops) {
    	Map<String, List<Object[]>> mToData = new HashMap<>(1);
    	for (RowData cop : cops) {
    		String materialId = String.valueOf(cop.getValue(DefaultField.SupplyField.MATERIAL.getName()));
    		// Rows are grouped by material so each material is written as one cache entry.
    		List<Object[]> datas = mToData.computeIfAbsent(materialId , k -> new ArrayList<>());
    		datas.add(cop.getValues());
    	}
    	for (Map.Entry<String, List<Object[]>> entry : mToData.entrySet()) {
    		String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, entry.getKey());
    		
    		// Circular-reference detection is disabled so that repeated objects are serialized in
    		// full rather than as fastjson "$ref" references.
    		MRPCacheManager.getInst().putSubData(ctx,
    				"supply-" + entry.getKey(),//subid 
    				cacheKey, 
    				JSON.toJSONString(entry.getValue(),
    			    SerializerFeature.DisableCircularReferenceDetect));
    	}
    }

    // Caches the expandable requirement rows of each material and records the dependent materials and plan scopes
    protected void refreshDependentRequires() {
        final ColumnDatas col = ctx.requireDatas().getCol(RequireField.MATERIAL.getName());
        Iterator<Comparable<?>> iter = col.iterator();
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        boolean isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
        boolean isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();
        Set<String> dependMids = new HashSet<>(16);
        // Key: «Organization id»\u0001«Material id», value：[Plan scope id 1, Plan scope id 2, ...]
        Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            Set<String> group = null; // Replacement materials
            try (TraceSpan ts = Tracer.create("MRPDataResolver.refreshDependentRequires", "refreshDependentRequires");) {
                Object id = iter.next();
                String materialId = String.valueOf(id);
                String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, materialId);
                List<Integer> rows = col.get(id);
                List<Object[]> datas = new ArrayList<>(rows.size());
                for (Integer i : rows) {
                    Object[] value = ctx.requireDatas().getSrcDatas().getDatas().get(i);
                    boolean isBomPass = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.__IS_EXPANDABLE__.getName())], Boolean.TRUE);
                    Long planScope = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.PLANSCOPE.getName())], 0L);
                    Long supplyOrg = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.SUPPLYORGUNIT.getName())], 0L);
                    Long dataOrg = supplyOrg > 0 ? supplyOrg : MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName())], 0L);
                    if (isSelectMaterialPlan4PlanScope && planScope > 0) {
                        String key = dataOrg.toString() + '\u0001' + materialId;
                        Set<String> allScope = orgAndMid2AllScope.computeIfAbsent(key, k -> new HashSet<>());
                        allScope.add(planScope.toString());
                    }
                    if (isSelectMaterialPlan && ctx.isReplace()) {
                        Set<String> res = ReplaceUtil.getReplaceMaterialCol(ctx.requireDatas().fetchRow(i));
                        if (!res.isEmpty()) {
                            if (null == group) {
                                group = new HashSet<>(res.size());
                            }
                            group.addAll(res);
                        }
                    }
                    if (isBomPass) {
                        datas.add(value);
                    }
                }
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("mrprunner-refreshDependentRequires mid:%s, cnt: %s", materialId, datas.size()));
                }
                if (!datas.isEmpty()) {
                    MRPCacheManager.getInst().putSubData(this.ctx, "require-" + materialId, cacheKey, JSON.toJSONString(datas, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
                    if (isSelectMaterialPlan) {
                        dependMids.add(materialId);
                        if (null != group) {
                            dependMids.addAll(group);
                        }
                    }
                }
            }
        }
        if (!dependMids.isEmpty()) {
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), materialId), JSON.toJSONString(dependMids, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        }
        if (!orgAndMid2AllScope.isEmpty()) {
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), materialId), JSON.toJSONString(orgAndMid2AllScope, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        }
    }

    protected void putRequireDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        putRequire(ctx, entry, require, isExceptionData, llc);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putRequireDetail(ctx.getMrpSdkEnv(), entry, require, isExceptionData, llc);
        }
    }

    public static void putRequire(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(CommonField.__MODEL_NUMBER__.name()));
        entry.put("demandbillf7", require.getValue(RequireField.BILL_ENTITY.getName()));
        entry.put("bomversion", require.getValue(RequireField.__BOM_VERSION__.getName()));
        BigDecimal qty = (BigDecimal) require.getValue(RequireField.QTY.getName());
        entry.put("demandqty", qty);
        entry.put("billid", require.getValue(RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
        entry.put("ishandle", false);
        Object date = require.getValue(RequireField.__SRC_DATE__.getName());
        if (date == null) {
            date = require.getValue(RequireField.DATE.getName());
        }
        if ("SYSDATE".equalsIgnoreCase((String) ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))) {
            if ((Long) date < ctx.getPlanDate().getTime()) {
                date = ctx.getPlanDate().getTime();
            }
        }
        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", require.getValue(RequireField.__MERGE_REQQTY_.getName()));
        entry.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("materialattr", require.getValue(RequireField.MATERIALATTR.getName()));
        if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
            entry.put("materialattr", MaterialAttribute.STORAGEPART.getValue());
        }
        entry.put("orderdate", require.getValue(RequireField.__ORDER_DATE__.getName()));
        entry.put("leadtime", require.getValue(RequireField.__LEADTIME__.getName()));
        entry.put("entryqtytype", require.getValue(RequireField.__CHILDAMTTYPE__.getName()));
        entry.put("entryqtynumerator", require.getValue(RequireField.__CHILDNUMERATOR__.getName()));
        entry.put("entryqtydenominator", require.getValue(RequireField.__CHILDDENOMINATOR__.getName()));
        entry.put("wastagerateformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        if (isExceptionData || require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) != null) {
            entry.put("exception", MRPUtil.subExceptionMsg(String.valueOf(require.getValue(RequireField.EXCEPTIONMESSAGE.getName()))));
        }
        entry.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        entry.put("reqsourcebillno", require.getValue(RequireField.__REQUIRE_SOURCE__.getName()));
        entry.put("llc", String.valueOf(llc));
        entry.put("parentbomid", require.getValue(RequireField.__BOMID__.getName()));
        entry.put("bomid", require.getValue(RequireField.__PARENT_BOMID__.getName()));
        entry.put("yieldratio", require.getValue(RequireField.YIELD.getName()));
        entry.put("scrapratio", require.getValue(RequireField.__SCRAPRATIO__.getName()));
        entry.put("dynamicscrapratio", require.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
        entry.put("fixscrap", require.getValue(RequireField.__FIXSCRAP__.getName()));
        entry.put("dynamicscrapformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        entry.put("origindemanddate", require.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        entry.put("requireoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));
        entry.put("plantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
        entry.put("demandsourcetype", require.getValue(RequireField.REQUIRETYPE.getName()));
        entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
        Object isTrackMatch = require.getValue(RequireField.IS_TRACK_MATCH.getName());
        if (MRPUtil.convert(isTrackMatch, Boolean.FALSE)) {
            entry.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
        } else {
            entry.put("tracknumber", null);
        }
        entry.put("demandstorage", require.getValue(RequireField.OWNER.getName()));
        entry.put("demandauxpty", require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        entry.put("reqflexmetricid", require.getValue(RequireField.FLEXMETRICID.getName()));
        entry.put("reqflexmetricval", require.getValue(RequireField.FLEXMETRICVALUE.getName()));
        entry.put("demandproject", require.getValue(RequireField.PROJECTNUMBER.getName()));
        entry.put("demandsupplier", require.getValue(RequireField.SUPPLIER.getName()));
        entry.put("demandplanscope", require.getValue(RequireField.PLANSCOPE.getName()));
        entry.put("demandwarehouse", require.getValue(RequireField.WAREHOUSE.getName()));
        entry.put("workcenter", require.getValue(RequireField.WORKCENTER.getName()));
        entry.put("copytype", require.getLong(RequireField.SUPPLY_NETWORK.getName()));
        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
        Object strategy = require.get(RequireField.PLAN_STRATEGY.getName());
        if (null == strategy) {
            strategy = require.get(RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        entry.put("manustrategy", strategy);
        entry.put("onworkqty4req", require.getBigDecimal(RequireField.ONWORKQTY.getName()));
        entry.put("receiveqty4req", require.getBigDecimal(RequireField.PICKEDQTY.getName()));
    }

    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        putSupply(ctx, entry, supply, llc);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putSupplyDetail(ctx.getMrpSdkEnv(), entry, supply, llc);
        }
    }

    public static void putSupply(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();
        String supplyType = "";
        if (supply.getValue(CommonField.__MODEL_NUMBER__.name()) != null) {
            supplyType = (String) supply.getValue(CommonField.__MODEL_NUMBER__.name());
        }
        entry.put("supplybilltype", supply.getValue(CommonField.__MODEL_NUMBER__.name()));
        if (supply.getValue(SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", outputType);
        }
        entry.put("ishandle", false);
        entry.put("supmaterial", supply.getValue(SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(SupplyField.__PRIORITY_LEVEL__.getName()));
        entry.put("supplyqty", supply.getValue(SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        Boolean isInvOccupy = MRPUtil.convert(supply.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), false);
        entry.put("adjustdate", isInvOccupy ? null : supply.getValue(SupplyField.__ADJUST_PLAN_DATE__.name()));
        int flag = MRPUtil.convert(supply.getValue(SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest", isInvOccupy ? BillAdjustStrategy.NONE.getAlias() : BillAdjustStrategy.parseInt(flag).getAlias());
        if (flag == BillAdjustStrategy.NONE.getValue() || isInvOccupy) {
            entry.put("adjustqty", BigDecimal.ZERO);
        } else {
            entry.put("adjustqty", supply.getValue(SupplyField.__ADJUST_QTY__.name()));
        }
        entry.put("supplybillentryseq", supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()));
        entry.put("supplydetail", buildSupplyDetail(supply));
        entry.put("warehouse", supply.getValue(SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(SupplyField.__SUPPLY_PRIORITY__.getName()));
        entry.put("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        entry.put("llc", String.valueOf(llc));
        entry.put("supplyoperator", supply.getValue(SupplyField.SUPPLYOPERATOR.getName()));
        entry.put("supplantag", setPlanTag(ctx, supply.getValue(SupplyField.SUPPLANTAG.getName())));
        long planTag = 0L;
        if (supply.getValue(SupplyField.SUPPLANTAG.getName()) != null) {
            planTag = MRPUtil.convert(supply.getValue(SupplyField.SUPPLANTAG.getName()), 0L);
        }
        entry.put("cache_supplantag", planTag);
        entry.put("suptracknumber", supply.getValue(SupplyField.TRACKNUMBER.getName()));
        entry.put("supplystorage", supply.getValue(SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(SupplyField.MATERIALFLEXPROPS.getName()));
        entry.put("copsupply", String.valueOf(supply.getValue(SupplyField.COPSUPPLY.getName())));
        if (ResManager.loadKDString("新建计划订单（联副产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)) {
            entry.put("copsupply", '1');
        }
        entry.put("supflexmetricid", supply.getValue(SupplyField.FLEXMETRICID.getName()));
        entry.put("supflexmetricval", supply.getValue(SupplyField.FLEXMETRICVALUE.getName()));
        entry.put("supplyproject", supply.getValue(SupplyField.PROJECTNUMBER.getName()));
        entry.put("supplysupplier", supply.getValue(SupplyField.SUPPLIER.getName()));
        Long planScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        entry.put("supplyplanscope", planScope <= 0 ? supply.getValue(SupplyField.DYNAMIC_PLANSCOPE.getName()) : planScope);
        entry.put("onworkqty4sup", supply.getBigDecimal(SupplyField.ONWORKQTY.getName()));
        entry.put("receiveqty4sup", supply.getBigDecimal(SupplyField.PICKEDQTY.getName()));
    }

    private static Object setPlanTag(IMRPEnvProvider ctx, Object planTag) {
        String tagInfo[] = ctx.getPlanTagInfo(String.valueOf(planTag));
        return tagInfo[1];
    }

    // Builds a readable detail label for a supply row, prefixed by a code for its source bill type.
    private static String buildSupplyDetail(RowData supply) {
        // String.valueOf turns a null bill entity into "null", which matches no case and so falls
        // through to the default branch.
        String billType = String.valueOf(supply.getValue(SupplyField.BILL_ENTITY.getName()));
        StringBuilder detailFormat = new StringBuilder();
        if ("pm_purapplybill".equals(billType)) {
            detailFormat.append("PR");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("pm_purorderbill".equals(billType)) {
            detailFormat.append("PO");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("im_inv_realbalance".equals(billType)) {
            // On-hand balances are labelled by warehouse and location rather than by bill number
            // and entry sequence.
            detailFormat.append("OH");
            appendValue(supply, SupplyField.WAREHOUSENAME, detailFormat);
            appendValue(supply, SupplyField.LOCATIONNAME, detailFormat);
        } else if ("pom_mftorder".equals(billType)) {
            detailFormat.append("WIP");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("pom_mftstock".equals(billType)) {
            detailFormat.append("WIP_R");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else {
            // The default label has no prefix, so the bill number starts the string with no
            // leading separator; a null number is appended as "null", not as the placeholder.
            detailFormat.append(supply.getValue(SupplyField.BILLNUMBER.getName()));
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        }

        return detailFormat.toString();
    }

    /**
     * Always writes the '_' separator first, so a purchase order row reads PO_<number>_<seq>; a
     * missing field becomes the localized placeholder rather than being dropped.
     */
    private static void appendValue(RowData supply, SupplyField field, StringBuilder stringBuilder) {
        stringBuilder.append('_');
        if (supply.getValue(field.getName()) != null) {
            stringBuilder.append(supply.getValue(field.getName()));
        } else {
            stringBuilder.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4",
                    "mmc-mrp-mservice-calcnode", new Object[0]));
        }
    }
}
