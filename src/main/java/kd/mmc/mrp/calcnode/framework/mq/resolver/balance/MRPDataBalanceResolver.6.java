package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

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

  protected PlanOrderCreateResult result;

  private List<Object[]> reserveDatas;
  private boolean isDynamicBOM;

  protected Map<String, RequireRowData> invPlanKey2Require;

  private int detailCnt = 0;
  private int savedBatchCnt = 0;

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
    CacheDatas cacheDatas = (CacheDatas) ctx.getService(CacheDatas.class);
    RequireDataModel requireDataModel = (RequireDataModel) ctx.getService(RequireDataModel.class);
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

    PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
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
    new MRPMDependentReqStep(ctx).execute();
  }

  protected MRPDataBalanceResult executeBalanceStep() {
    boolean isReplaceBalance =
        groupMIds != null && !groupMIds.isEmpty() && !bomTbl.isDependReplaceGroup(materialId)
            || !invPlanKey2Require.isEmpty();
    return (MRPDataBalanceResult) new MRPMDataBalanceStep(ctx, isReplaceBalance).execute();
  }

  protected PlanOrderCreateResult executePlanOrderStep() {
    result = (PlanOrderCreateResult) new MRPMCreatePlanOrder(ctx).execute();
    return result;
  }

  protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

  protected Long getSupplyKey(RowData supply) {
    Long bill_id =
        (Long) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
    Long billentry_id =
        (Long) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
    return billentry_id > 0L ? billentry_id : bill_id;
  }

  protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);
}
