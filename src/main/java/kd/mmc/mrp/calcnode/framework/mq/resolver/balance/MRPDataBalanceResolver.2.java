package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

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
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;
    protected int requireCount;
    protected int supplyCount;

    private String threadName;
    protected String outputType;

    private List<Object[]> reserveDatas;

    private boolean isDynamicBOM;
    private IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin;

    protected Map<String, RequireRowData> invPlanKey2Require;

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider actx) {
        threadName = Thread.currentThread().getName();
        long start = System.currentTimeMillis();

        // Start at zero so the slow-run warning still logs counts when setup() stops early or an
        // earlier step fails.
        int rCnt = 0;
        int sCnt = 0;

        try {
            Object tmp = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
            if (tmp != null) {
                groupMIds = JSON.parseArray(tmp.toString(), String.class);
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
            this.imrpCalcNetDemandPlugin = (IMRPCalcNetDemandPlugin) ExtPluginUtil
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
                (RequireDataModel) ctx.getService(RequireDataModel.class);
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
                ctx.getMRPContextId(), ctx.requireDatas().size(), ctx.supplyDatas().size(), llc,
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
                (Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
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

}
