package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;

public class MRPDataBalanceResolver implements IEventResolver {
    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
    protected IMRPEnvProvider ctx;
    /**
     * Lives as long as the resolver, so supplier quantities gather across every getSupplierRatio
     * call.
     */
    protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<>(2);

    /**
     * Groups unvisited mappings by material, applies each requirement's batch or quota policy,
     * then re-queues the results without generating plan orders.
     */
    protected void executeBatchpolicy(){
        List<RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();
        PlanModel planModel = (PlanModel)ctx.getService(PlanModel.class);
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
                Object strategy = (Object)require.getValue(RequireField.PLAN_STRATEGY.getName());
                if (strategy == null) {
                    strategy = (Object)require.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
                }
                // && binds tighter than ||, so a mapping is skipped when it has no plan or default
                // strategy and is neither an inventory requirement nor part of a special plan, or
                // when it has an exception number, is a new inventory requirement, is copied, or
                // has a required qty of zero or less.
                if (strategy == null && !InvPlanUtil.isInvRequire(this.ctx, require) && !this.ctx.isSpecialPlan() || MRPUtil.hasException((String)MRPUtil.convert(require.getValue(RequireField.EXCEPTIONNUMBER.getName()), "")) || InvPlanUtil.isNewInvRequire(this.ctx, require) || mapping.isCopied() || mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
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

}
