package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.ModelUtil;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.struct.CycleMergeStruct;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.mservice.batchpolicy.DirectLotBatchService;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * @desc 物料数据平衡步骤
 */
public class MRPMDataBalanceStep extends AbstractMRPSubStep {
    private static Log logger = LogFactory.getLog(MRPMDataBalanceStep.class);

    protected List<RequireRowData> collaborates;// 存放内部加工关联需求
    protected List<RequireRowData> internalNetDemands;// 存放关联销售的组织内部加工的毛需求
    protected List<RequireRowData> invInnerTransferDemands;// 存放安全水位层调拨类需求
    protected TreeMap<String, List<Integer>> sorted;
    protected boolean isReplaceBalance;
    protected boolean isNullValueMatch;
    protected Map<String, BigDecimal> poNum2RequireQty;// 保存安全水位层计划订单和需求量
    protected Map<String, Map<String, BigDecimal>> supplyOccupyQty;
    protected boolean lessOrEqualRestock;
    protected CycleMergeStruct batchCycleMergeStruct;
    protected Map<String, Map<String, BigDecimal>> historySupplierQty;//供应商历史比例记录,key：materialId-exporgid-t-r, value: supplierid,qty

    public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
        super(ctx);
        this.collaborates = new ArrayList<>(7);
        this.internalNetDemands = new ArrayList<>(7);
        this.invInnerTransferDemands = new ArrayList<>(7);
        this.sorted = new TreeMap<>();
        this.isReplaceBalance = false;
        this.isNullValueMatch = false;
        this.lessOrEqualRestock = true;
        this.batchCycleMergeStruct = new CycleMergeStruct();
        this.historySupplierQty = new HashMap<>(2);
    }

    public MRPMDataBalanceStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
        super(ctx);
        this.collaborates = new ArrayList<>(7);
        this.internalNetDemands = new ArrayList<>(7);
        this.invInnerTransferDemands = new ArrayList<>(7);
        this.sorted = new TreeMap<>();
        this.isReplaceBalance = false;
        this.isNullValueMatch = false;
        this.lessOrEqualRestock = true;
        this.batchCycleMergeStruct = new CycleMergeStruct();

        this.isReplaceBalance = isReplaceBalance;
        this.historySupplierQty = new HashMap<>(2);
    }


    /**
     * @return kd.mmc.mrp.framework.step.IMRPResult
     * @desc 数据平衡
     */
    @Override
    protected IMRPResult executeImpl() {
        String inv_plan_calc_settings = (String) ctx
                .getCfgValue(EnvCfgItem.INV_PLAN_CALC_SETTINGS);
        if (StringUtils.equalsIgnoreCase("EXCLUDE_ROP", inv_plan_calc_settings)) {
            lessOrEqualRestock = false;
        }
        poNum2RequireQty = ctx.getPoNum2InvRequireQty();
        supplyOccupyQty = ctx.getSupplyOccupyQty();
        RequirePriorityLevelModel requirePriorityLevelModel = getRequirePriorityLevelCol();
        cycleOccupy(requirePriorityLevelModel.getPriorityIter(), requirePriorityLevelModel.getrCol());

        // 对加工物料关联组织的毛需求进行净需求计算，获取组织内毛需求
        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrg(ctx);
        collaborates.addAll(handleInnerGross(ctx, internalNetDemands, mrpCalQty4SupplyOrg));

        // 处理组织内安全水位层调拨类需求，生成关联需求
        resolveInnerTransfer();
        collaborates.addAll(invInnerTransferDemands);
        ctx.putLocalParam(DataBalanceUtil.class.getName() + ".getSupplyPlanScope", null);
        ctx.putLocalParam(DataMatchUtils.class.getName() + ".findSupplysUtilImpl", null);
        return new MRPDataBalanceResult(collaborates);
    }

    /**
     * 对加工物料关联组织的毛需求进行净需求计算，获取组织内毛需求
     * @param ctx
     * @param internalNetDemands
     * @param mrpCalQty4SupplyOrg
     * @return
     */
    protected List<RequireRowData> handleInnerGross(IMRPEnvProvider ctx, List<RequireRowData> internalNetDemands, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        List<RequireRowData> collaborates = new ArrayList<>(internalNetDemands.size());
        collaborates.addAll(internalNetDemands);
        for (RequireRowData requireData : internalNetDemands) {
            requireData.update(RequireField.SUPPLYORGUNIT.getName(), null);
            requireData.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
            List<RequireRowData> result = mrpCalQty4SupplyOrg.splitRequireBySupplyNet(ctx, ctx.requireDatas(), requireData, false);
            collaborates.addAll(result);
        }
        return collaborates;
    }


    protected RequirePriorityLevelModel getRequirePriorityLevelCol() {
        PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas rCol;
        Iterator<Comparable<?>> priorityIter;
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            rCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
            priorityIter = rCol.descendingIterator();
        } else { // 静态匹配，余量调整时先对全部需求做同期需求占用
            if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
                List<Integer> requireRowIdxs = new ArrayList<>(requireTbl.size());
                for (int i = 0; i < requireTbl.size(); i++) {
                    requireRowIdxs.add(i);
                }
                samePeriodOccupy(requireRowIdxs); // 通过同期消耗过程，记录平衡映射
            }
            rCol = requireTbl.getCol(RequireField.DATE.getName());
            priorityIter = rCol.ascendingIterator();
        }
        return new RequirePriorityLevelModel(rCol, priorityIter);
    }

    public static class RequirePriorityLevelModel {
        private ColumnDatas rCol;
        private Iterator<Comparable<?>> priorityIter;

        public RequirePriorityLevelModel(ColumnDatas rCol, Iterator<Comparable<?>> priorityIter) {
            this.rCol = rCol;
            this.priorityIter = priorityIter;
        }

        public ColumnDatas getrCol() {
            return rCol;
        }

        public Iterator<Comparable<?>> getPriorityIter() {
            return priorityIter;
        }
    }

    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        long start;
        long redisAccTime = 0;
        StringBuilder key = new StringBuilder();
        RequirementDataTable requireTbl = ctx.requireDatas();
        List<Comparable<?>> requires = new ArrayList<>();
        while (priorityIter.hasNext()) {
            requires.add(priorityIter.next());
        }

        boolean isFirstCalc = "1".equals(ctx.getLocalParams("__IS_FIRST_DATA_BALANCE__")); // 仅首次数据平衡处理安全水位层需求
        if (!ctx.getInvPlanKey2Require().isEmpty() && isFirstCalc) {
            List<Integer> requireRowIdxs = new ArrayList<>(ctx.getInvPlanKey2Require().size());
            for (RequireRowData require : ctx.getInvPlanKey2Require().values()) {
                requireRowIdxs.add(require.getRowIdx());
            }
            modifyOccupy(samePeriodOccupy(requireRowIdxs));
        }


        PlanModel pm = ctx.getService(PlanModel.class);
        boolean isInvPlan = pm.isReorderPoint() || pm.isMaxMinInventory();
        batchCycleMergeStruct.clear();
        //是否为手工补货的分供取货标记
        boolean isbatchpolicy = (boolean)pm.getPlanDataByParam("isbatchpolicy", true);

        for (Comparable<?> next : requires) {
            start = System.currentTimeMillis();
            ctx.testEnvStatus();
            redisAccTime += (System.currentTimeMillis() - start);
            List<Integer> requireRowIdxs = rCol.get(next); // 筛选单位时间主题 到期优先匹配, 前面已增序
            sorted.clear();
            for (Integer rowIdx : requireRowIdxs) {
                boolean is_inv_water_level = MRPUtil.convert( // 是否安全水位层需求
                        requireTbl.getValue(RequireField.IS_INV_WATER_LEVEL.getName(), rowIdx), Boolean.FALSE);
                // 锁定需求无需平衡，安全水位层需求不参与平衡
                if (requireTbl.isLock(rowIdx) || is_inv_water_level) {
                    continue;
                }
                final RequireRowData require = requireTbl.fetchRow(rowIdx);

                boolean isNewInvRequire = InvPlanUtil.isNewInvRequire(ctx, require);
                if (isInvPlan && isNewInvRequire) {// 新的补货计划需求按周期合单

                    String batchpolicy = require.getString(RequireField.BATCHPOLICY.getName());
                    boolean ispurquota = isPurchaseQuota(require);
                    if ("C".equals(batchpolicy) && (ispurquota || isbatchpolicy)) {
                        initCycleRequires(batchCycleMergeStruct, require);
                        continue;
                    }
                }
                key.setLength(0);

                Long date = MRPUtil.convert(                                 // 需求日期
                        requireTbl.getValue(RequireField.DATE.getName(), rowIdx), System.currentTimeMillis());
                Object qty = requireTbl.getValue(RequireField.QTY.getName(), rowIdx);             // 需求数量
                Object entryId = requireTbl.getValue(RequireField.BILLENTRYID.getName(), rowIdx); // 分录内码
                Object billId = requireTbl.getValue(RequireField.BILLID.getName(), rowIdx);       // 单据信息

                key.append(date).append('-').append(qty).append("-").append(entryId).append('-').append(billId);
                List<Integer> rows = sorted.get(key.toString());
                if (rows == null) {                     //相同日期，数量，分录需求
                    rows = new ArrayList<>();
                    sorted.put(key.toString(), rows);
                }
                rows.add(rowIdx);
            }

            // 按日期、数量、分录、单据升序排
            requireRowIdxs.clear();
            Iterator<String> iter = sorted.descendingKeySet().descendingIterator();
            while (iter.hasNext()) {
                List<Integer> rows = sorted.get(iter.next());
                Collections.sort(rows);
                requireRowIdxs.addAll(rows);
            }
            sorted.clear();
            modifyOccupy(samePeriodOccupy(requireRowIdxs)); // 做同期需求占用，存在空间位置不连续
        }

        invPlanCycleMergeRequireCalc(ctx, batchCycleMergeStruct);

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdatabalance-cacheacctime timecost: %s(ms)", ctx.getMRPContextId(), redisAccTime));
        }
    }


    private void invPlanCycleMergeRequireCalc(IMRPEnvProvider ctx, CycleMergeStruct batchCycleMergeStruct) {
        for (Map.Entry<Long, List<Integer>> specialentry : batchCycleMergeStruct.getSpecialRequires().entrySet()) {
            List<Integer> specialList = specialentry.getValue();
            //获取周期天数
            RequireRowData require = ctx.requireDatas().fetchRow(specialList.get(0));
            long specialperiod = require.getLong(RequireField.SPECIFIEDPERIOD.getName()) == null ? 0 : require.getLong(RequireField.SPECIFIEDPERIOD.getName());
            dealSpecialCycles(ctx,specialList, specialentry.getKey(), specialperiod);
        }
        for (Map.Entry<Long, List<Integer>> dynamicentry : batchCycleMergeStruct.getDynamicRequires().entrySet()) {
            List<Integer> dynamicList = dynamicentry.getValue();
            //获取周期天数
            RequireRowData require = ctx.requireDatas().fetchRow(dynamicList.get(0));
            Integer dynamicperiod = require.getInteger(RequireField.DYNAMICCYCLE.getName()) == null ? 0 : require.getInteger(RequireField.DYNAMICCYCLE.getName());
            dealDynamicCycles(ctx,dynamicList, dynamicentry.getKey(), dynamicperiod);
        }

        for (Map.Entry<Long,List<Integer>> fixedEntry : batchCycleMergeStruct.getFixedRequires().entrySet()){
            List<Integer> fixedList = fixedEntry.getValue();
            //获取周期天数
            RequireRowData require = ctx.requireDatas().fetchRow(fixedList.get(0));
            Integer fixedperiod = require.getInteger(RequireField.FIXEDPERIOD.getName()) == null? 0 :require.getInteger(RequireField.FIXEDPERIOD.getName());
            dealFixedCycles(ctx,fixedList,fixedEntry.getKey(),fixedperiod);
        }
    }




    /**
     * 处理指定周期的需求
     * @param ctx
     * @param specialList
     * @param mpId
     * @param specialperiod
     */
    private void dealSpecialCycles(IMRPEnvProvider ctx,List<Integer> specialList, Long mpId, Long specialperiod) {
        sortRequire(ctx, specialList);
        Map<Long, List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        MergeCycleVo cycleVo = null;
        Date nxdate = null;
        Date mergeDate = null;
        List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx, specialperiod);
        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        for (Integer idx : specialList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            if(cycleVo == null && cycleIts.hasNext()){
                cycleVo = cycleIts.next();
            }
            if(cycleVo != null){
                while(nxdate.compareTo(cycleVo.getEndDate()) > 0 && cycleIts.hasNext()){
                    cycleVo = cycleIts.next();
                }
                mergeDate = nxdate.compareTo(cycleVo.getStartDate()) >= 0 && nxdate.compareTo(cycleVo.getEndDate()) <= 0? cycleVo.getMergeDate():nxdate;
            }else{
                mergeDate = nxdate;
            }
            List<Integer> list = cycleDate2Require.computeIfAbsent(mergeDate.getTime(), k -> new ArrayList<>(2));
            list.add(idx);
        }
        dealCycleRequires(cycleDate2Require, mpId);
    }

    /**
     * 处理动态周期的需求
     * @param ctx
     * @param dynamicList
     * @param mpId
     * @param dynamicperiod
     */
    private void dealDynamicCycles(IMRPEnvProvider ctx, List<Integer> dynamicList, Long mpId, Integer dynamicperiod) {
        sortRequire(ctx,dynamicList);
        Map<Long, List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        Date nxdate = null;
        List<Long> dateSet = new ArrayList<>(2);
        for (Integer idx : dynamicList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            if(dateSet.isEmpty()||(!dateSet.get(dateSet.size()-1).equals(nxdate.getTime()))){
                dateSet.add(nxdate.getTime());
            }
            int i = (dateSet.size()-1) % dynamicperiod;
            List<Integer> list = cycleDate2Require.computeIfAbsent(dateSet.get(dateSet.size()-1-i), k -> new ArrayList<>(2));
            list.add(idx);
        }
        dealCycleRequires(cycleDate2Require, mpId);
    }
    /**
     * 处理固定周期的需求
     * @param ctx
     * @param fixedList
     * @param mpId
     * @param fixedperiod
     */
    private void dealFixedCycles(IMRPEnvProvider ctx,List<Integer> fixedList, Long mpId, Integer fixedperiod){
        sortRequire(ctx,fixedList);
        Date startDate = null;
        Date nxdate = null;
        Date endDate = null;
        Map<Long,List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        for (Integer idx : fixedList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            if (startDate==null){
                startDate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            }
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));

            endDate = MRPUtil.addDays(startDate,fixedperiod);
            while(nxdate.compareTo(endDate)>=0){
                startDate = MRPUtil.addDays(startDate,fixedperiod);
                endDate = MRPUtil.addDays(startDate,fixedperiod);
            }
            List<Integer> requires = cycleDate2Require.computeIfAbsent(startDate.getTime(), k -> new ArrayList<>(7));
            requires.add(idx);
        }
        dealCycleRequires(cycleDate2Require, mpId);
    }


    private void dealCycleRequires(Map<Long, List<Integer>> cycleDate2Require, Long mpId) {
        for (Entry<Long, List<Integer>> entry : cycleDate2Require.entrySet()) {
            //日期升序
            //处理周期内的需求：1.匹配供需肖像，2.产生计划订单，3.打标记，4，记录映射关系
            Long dateTime = entry.getKey();
            modifyOccupy(samePeriodOccupy(entry.getValue()));//周期内同期匹配完毕后 ，1>计算计划订单，2>关联需求关联映射平衡
            Map<Integer, List<RequireRowData>> idx2mergeRequires = batchCycleMergeStruct.getRequireByMpId(mpId);
            Map<Integer, Map<Integer, BigDecimal>> idx2SupplyRemainQty = batchCycleMergeStruct.getSupplyRemainQtyByMpId(mpId);
            if (idx2mergeRequires == null || idx2mergeRequires.isEmpty()) {
                continue;
            }
            for (Entry<Integer, List<RequireRowData>> mergeEntry : idx2mergeRequires.entrySet()) {
                List<RequireRowData> requires = mergeEntry.getValue();
                BigDecimal rQty = BigDecimal.ZERO;
                for (RequireRowData require : requires) { // 汇总未平衡需求的新需求量
                    if (!require.isBalanced()) {
                        rQty = rQty.add(require.getNewQrequireQty());
                    }
                }
                Map<Integer, BigDecimal> supplyIdx2remainQty = idx2SupplyRemainQty.getOrDefault(mergeEntry.getKey(),
                        new HashMap<>(0));

                PlanTypeCalc planTypeCalc = getPlanTypeCalc(requires.get(0), ctx);
                List<RowData> newSupplys = new ArrayList<>(1);
                if (planTypeCalc != null) {
                    BigDecimal remainQty = BigDecimal.ZERO;
                    for (Entry<Integer, BigDecimal> remainEntry : supplyIdx2remainQty.entrySet()) { //更新remainEntry中的供应
                        RowData supply = ctx.supplyDatas().fetchRow(remainEntry.getKey());
                        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                        if (MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)) {
                            sQty = BigDecimal.ZERO;
                        }
                        if (sQty.compareTo(remainEntry.getValue()) < 0) {
                            remainEntry.setValue(sQty);
                            remainQty = remainQty.add(sQty);
                        } else
                            remainQty = remainQty.add(remainEntry.getValue());
                    }
                    BatchCalcService batchCalcService = getBatchCalcService(requires.get(0));

                    invPlanRequireOccupySupply(planTypeCalc, batchCalcService, requires.get(0), supplyIdx2remainQty);
                    BigDecimal invQty = planTypeCalc.getPlanOrderQty(rQty, remainQty);
                    if ((invQty != null) && (invQty.compareTo(BigDecimal.ZERO) > 0
                            || (invQty.compareTo(BigDecimal.ZERO) == 0 && !planTypeCalc.isEnough(remainQty)))) {
                        InvPlanBalanceParam invPlanBalanceParam = new InvPlanBalanceParam(batchCalcService, planTypeCalc, newSupplys);
                        invPlanBalanceParam.setOrigRequireNotOccupy(true);
                        invPlanBalanceParam.setRemainQty(remainQty);
                        invPlanBalanceParam.setSumSQty(remainQty);
                        invPlanBalanceParam.setSurplus(true);
                        invPlanBalanceParam.setDateTime(MRPUtil.getNetRequireDateTimeByCalendar(ctx,dateTime,requires.get(0)));
                        invLevelRequireQuotaAndBatchCalc(requires.get(0), invQty, rQty, invPlanBalanceParam);
                    }
                }
                for (RequireRowData require : requires) {
                    if (!require.isBalanced()) {
                        BigDecimal newQty = require.getNewQrequireQty();
                        for (RowData supply : newSupplys) {
                            if (newQty.compareTo(BigDecimal.ZERO) <= 0)
                                break;
                            BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);

                            if (sQty.compareTo(newQty) <= 0) {
                                newQty = newQty.subtract(sQty);
                                require.getOccupys().add(supply.getRowIdx());
                                deductRemainPoQty(sQty, supply);
                            } else {
                                RowData split = ctx.supplyDatas().split(supply, newQty, ctx);
                                split = ctx.supplyDatas().fetchRow(ctx.supplyDatas().fill(split));
                                require.getOccupys().add(split.getRowIdx());
                                deductRemainPoQty(newQty, split);
                                break;
                            }
                        }
                        ctx.supplyDatas().lock(require.getOccupys(), require.getRowIdx());
                    }
                    addMapping(ctx.calcBalanceDetails(), require, // 记录关联映射
                            ctx.supplyDatas().fetchRow(require.getOccupys(), true), MatchType.EQUAL);
                }
            }
            idx2mergeRequires.clear();
            idx2SupplyRemainQty.clear();
        }

    }

    protected void deductRemainPoQty(BigDecimal qty, RowData supply) {
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()), supply.getString(SupplyField.BILLNUMBER.getName()));
            BigDecimal reqQty = poNum2RequireQty.get(key);
            if (reqQty != null)
                poNum2RequireQty.put(key, reqQty.subtract(qty));
        }
    }

    public static class InvPlanBalanceParam {
        private final BatchCalcService batchCalcService;
        private final PlanTypeCalc planTypeCalc;
        private final List<RowData> newSupplys;
        private BigDecimal remainQty = BigDecimal.ZERO; //初始化供需肖像未被占用供应
        private boolean origRequireNotOccupy = false;
        private BigDecimal sumSQty = BigDecimal.ZERO; //初始化供需肖像已被占用供应
        private boolean isSurplus = false;
        private Long dateTime = 0L;

        public InvPlanBalanceParam(BatchCalcService batchCalcService, PlanTypeCalc planTypeCalc, List<RowData> newSupplys) {
            this.batchCalcService = batchCalcService;
            this.planTypeCalc = planTypeCalc;
            this.newSupplys = newSupplys;
        }


        public void setRemainQty(BigDecimal remainQty) {
            this.remainQty = remainQty;
        }

        public void setOrigRequireNotOccupy(boolean origRequireNotOccupy) {
            this.origRequireNotOccupy = origRequireNotOccupy;
        }

        public void setSumSQty(BigDecimal sumSQty) {
            this.sumSQty = sumSQty;
        }

        public void setSurplus(boolean surplus) {
            isSurplus = surplus;
        }

        public BatchCalcService getBatchCalcService() {
            return batchCalcService;
        }

        public PlanTypeCalc getPlanTypeCalc() {
            return planTypeCalc;
        }

        public BigDecimal getRemainQty() {
            return remainQty;
        }

        public boolean isOrigRequireNotOccupy() {
            return origRequireNotOccupy;
        }

        public BigDecimal getSumSQty() {
            return sumSQty;
        }

        public boolean isSurplus() {
            return isSurplus;
        }

        public List<RowData> getNewSupplys() {
            return newSupplys;
        }

        public Long getDateTime() {
            return dateTime;
        }

        public void setDateTime(Long dateTime) {
            this.dateTime = dateTime;
        }
    }

    protected void invLevelRequireQuotaAndBatchCalc(RequireRowData requireData, BigDecimal invQty, BigDecimal rQty, InvPlanBalanceParam invPlanBalanceParam) {

        if (invQty.compareTo(BigDecimal.ZERO) <= 0) {   // 补货量不大于0时按批量计算补货量
            List<BigDecimal> qtys = calcBatchQty(requireData,invPlanBalanceParam,invQty);
            // 更新新的需求量
            invQty = BigDecimal.ZERO;
            for (BigDecimal qty: qtys){
                invQty = invQty.add(qty);
            }
        }
        Map<Long, BigDecimal> supplierMap = calcSupplierQty(requireData,invQty);
        for (Entry<Long, BigDecimal> entry: supplierMap.entrySet()){
            Long supplier = entry.getKey();
            List<BigDecimal> qtys = calcBatchQty(requireData,invPlanBalanceParam,entry.getValue());
            // 生成新的需求，并修改分供应商字段
            Long date = invPlanBalanceParam.getDateTime();
            int intervalperiod =MRPUtil.getIntervalperiod(requireData);
            for (BigDecimal planOrderQty : qtys) {
                if (planOrderQty.compareTo(BigDecimal.ZERO) <= 0)
                    continue;
                RequireRowData newData = createInvPlanNewRequire(requireData, planOrderQty, supplier, date);
                date = MRPUtil.addDays(new Date(date), intervalperiod).getTime();
                date = MRPUtil.getNetRequireDateTimeByCalendar(ctx,date,requireData);
                if (isFabricatedpart(newData)) {
                    rQty = invPlanInnerCopRequireBalance(ctx, newData, rQty, requireData, invPlanBalanceParam);
                } else {
                    rQty = invPlanPlanOrderBalance(ctx, newData, rQty, requireData, invPlanBalanceParam);
                }
            }

        }
    }

    protected BigDecimal invPlanInnerCopRequireBalance(IMRPEnvProvider ctx, RequireRowData newData, BigDecimal rQty, RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        boolean isGross = MRPUtil.convert(newData.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE);
        final ArrayList<RequireRowData> current = new ArrayList<>();
        if (isGross) { // 分供应关联毛需求运算及关联平衡
            MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrg(ctx);
            current.addAll(handleInnerGross(ctx, Collections.singletonList(newData), mrpCalQty4SupplyOrg));
        } else {
            current.add(newData);
        }
        List<RequireRowData> inventoryRequire = removeInventoryRequire(current, ctx.getRequirorgs(),
                ctx.calcBalanceDetails(), false); // 库存供应策略的需求按计划订单平衡
        for (RequireRowData req : inventoryRequire) {
            rQty = invPlanPlanOrderBalance(ctx, req, rQty, requireData, invPlanBalanceParam);
        }
        if (current.isEmpty()) return rQty;
        BigDecimal origQty = BigDecimal.ZERO;
        List<RowData[]> list = createCollaborateSupply(current);
        HashSet<String> requireOrgs = ctx.getRequirorgs();
        Map<RequireRowData, List<RowData>> require2Supplys = new LinkedHashMap<>(list.size());
        for (RowData[] rowArray : list) {
            RowData supply = rowArray[1];
            newData = (RequireRowData) rowArray[0];
            BigDecimal planOrderQty = newData.getBigDecimal(RequireField.QTY.getName());
            supply = supplyTbl.fetchRow(supplyTbl.fill(supply));
            supplyTbl.unlock(Collections.singleton(supply.getRowIdx()));
            String supplyOrgId = String.valueOf(newData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            Object originRequireOrg = newData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
            RequireRowData transfer = newData.clone();
            if (MRPUtil.transferRequire(requireOrgs, originRequireOrg, supplyOrgId, supply,
                    newData, transfer, ctx.calcBalanceDetails())) {
                invInnerTransferDemands.add(transfer);
            }
            if (!invPlanBalanceParam.isOrigRequireNotOccupy()) {
                BigDecimal[] bigDecimals = invRequireOccupyNewCreateSupply(ctx, rQty, invPlanBalanceParam.getSumSQty(), planOrderQty,
                        requireData, supply, invPlanBalanceParam.isSurplus());
                planOrderQty = bigDecimals[0];
                rQty = bigDecimals[1];
            }
            if (planOrderQty.compareTo(BigDecimal.ZERO) > 0) {
                origQty = origQty.add(planOrderQty);
                List<RowData> occupys = new ArrayList<>(1);
                occupys.add(supply.clone());
                newData.update(RequireField.QTY.getName(), planOrderQty);
                require2Supplys.put(newData, occupys);
                String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()), supply.getString(SupplyField.BILLNUMBER.getName()));
                poNum2RequireQty.put(key, planOrderQty);
                invPlanBalanceParam.getNewSupplys().add(supply);
            }
        }
        if (origQty.compareTo(BigDecimal.ZERO) > 0) {
            for (Entry<RequireRowData, List<RowData>> entry : require2Supplys.entrySet()) {
                // 尚无平衡映射时，需求量取汇总量
                if (ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getKey().getRowIdx()) == null) {
                    entry.getKey().update(RequireField.QTY.getName(), origQty);
                }
                ctx.calcBalanceDetails().addMapping(entry.getKey(), entry.getValue(), MatchType.EQUAL);
            }
        }
        return rQty;
    }

    protected BigDecimal invPlanPlanOrderBalance(IMRPEnvProvider ctx, RequireRowData newData, BigDecimal rQty, RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal planOrderQty = MRPUtil.convert(newData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        RowData supply = getPlanOrderSupply(ctx, newData, planOrderQty); // 计划订单分录
        supply.update(SupplyField.ORIGINQTY.getName(), supply.getValue(SupplyField.QTY.getName()));
        supply.update(SupplyField.QTY.getName(), planOrderQty);
        supply = supplyTbl.fetchRow(supplyTbl.fill(supply));
        newData.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(), supply.getValue(SupplyField.BILLNUMBER.getName())); // 添加计划订单单号
        newData.update(RequireField.__PO_ID__.getName(), supply.getValue(SupplyField.BILLID.getName())); // 添加计划订单ID
        // 添加计划订单生成平衡明细，平衡类型按较小值
        ctx.calcBalanceDetails().addMapping(newData, supplyTbl.fetchRow(newData.getOccupys(), true), MatchType.LESS);
        if (!invPlanBalanceParam.isOrigRequireNotOccupy()) {
            BigDecimal[] bigDecimals = invRequireOccupyNewCreateSupply(ctx, rQty, invPlanBalanceParam.getSumSQty(), planOrderQty,
                    requireData, supply, invPlanBalanceParam.isSurplus());
            planOrderQty = bigDecimals[0];
            rQty = bigDecimals[1];
        }
        if (planOrderQty.compareTo(BigDecimal.ZERO) > 0) {
            String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()), supply.getString(SupplyField.BILLNUMBER.getName()));
            poNum2RequireQty.put(key, planOrderQty);
            invPlanBalanceParam.getNewSupplys().add(supply);
        }
        return rQty;
    }

    private BigDecimal[] invRequireOccupyNewCreateSupply(IMRPEnvProvider ctx, BigDecimal rQty, BigDecimal sumSQty, BigDecimal planOrderQty, RequireRowData requireData, RowData supply, boolean isSurplus) {
        BigDecimal newRQty = rQty.subtract(sumSQty); // 当前未被占用且未平衡的需求
        if (!isSurplus && newRQty.compareTo(BigDecimal.ZERO) > 0) {
            if (planOrderQty.compareTo(newRQty) <= 0) { // 计划订单量小于当前余量全部被占用
                requireData.getOccupys().add(supply.getRowIdx());
                rQty = rQty.subtract(planOrderQty);
            } else { // 占用一部分拆分占用部分
                RowData splitCopy = ctx.supplyDatas().split(supply, newRQty, ctx);
                requireData.getOccupys().add(ctx.supplyDatas().fill(splitCopy));
                rQty = rQty.subtract(newRQty);
            }
            planOrderQty = planOrderQty.subtract(newRQty);
        }
        return new BigDecimal[]{planOrderQty, rQty};
    }

    private RowData getPlanOrderSupply(IMRPEnvProvider ctx, RequireRowData require, BigDecimal qty) {
        require = require.clone();
        Long date = MRPUtil.convert(require.getValue(RequireField.DATE.getName()),
                System.currentTimeMillis());
        date = MRPUtil.getNetRequireDateTimeByCalendar(ctx,date,require);
        require.update(RequireField.DATE.getName(), date);
        MRPUtil.calcDate(require, qty, ctx);
        return DataMatchUtils.requireToSupply(ctx, require, qty);
    }

    /**
     * @desc 用户安全水位层计算新计划附加字段
     **/
    protected RequireRowData createInvPlanNewRequire(RequireRowData requireData, BigDecimal planOrderQty, Long supplier, Long date) {
        RequireRowData newData = requireData.clone();
        newData.setNewQrequireQty(planOrderQty);
        InvPlanUtil.updateInvRequireFieldsByMPlan(ctx, newData);
        newData.update(RequireField.QTY.getName(), planOrderQty);
        newData.update(RequireField.__INVLEVEL_REQUIRE__.getName(), Boolean.TRUE);
        if (supplier > 0) {
            newData.update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        }
        if (date > 0)
            newData.update(RequireField.DATE.getName(), date);
        newData = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(newData));
        ctx.requireDatas().lock(newData.getRowIdx());
        return newData;
    }
    private void sortRequire(IMRPEnvProvider ctx,List<Integer> requireList){
        requireList.sort((o1,o2) ->{
            long date1 = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName(), o1), ctx.getPlanDate().getTime()) ;
            long date2 = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName(), o2), ctx.getPlanDate().getTime());
            Date v1Date = new Date(date1);
            Date v2Date = new Date(date2);
            return v1Date.compareTo(v2Date);
        });
    }
    /**
     * 是否采购配额分配
     **/
    protected boolean isPurchaseQuota(RequireRowData require) {
        return QuotaAllocationUtil.isPurchaseQuota(ctx, require);
    }


    /**
     * @desc 获取供应商分配比例, 计算分配量和余量
     **/
    protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require, BigDecimal rQty) {
       return QuotaAllocationUtil.getSupplierRatio(ctx,require,rQty,historySupplierQty);
    }

    /**
     * 根据批量策略获取对应批量计划算法
     */
    protected BatchCalcService getBatchCalcService(RequireRowData require) {
        String batchpolicy = require.getString(RequireField.BATCHPOLICY.getName());
        if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
            return new DirectLotBatchService(ctx);
        } else if ("B".equals(batchpolicy))
            return new FixedBatchService(ctx);
        else return new BatchCalcService(ctx);
    }


    protected void invPlanRequireOccupySupply(PlanTypeCalc planTypeCalc, BatchCalcService batchCalcService, RequireRowData requireData, Map<Integer, BigDecimal> supplyIdx2remainQty) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal remainQty = planTypeCalc.getRemainSupplyOccupyQty(batchCalcService, requireData);
        String key = InvPlanUtil.getEmptyRequireKey(requireData, planModel.isEnablePlanScope());
        Map<String, BigDecimal> supply2Qty = new HashMap<>(supplyIdx2remainQty.size());
        for (Entry<Integer, BigDecimal> entry : supplyIdx2remainQty.entrySet()) {
            RowData supply = supplyTbl.fetchRow(entry.getKey());
            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            if (isPoSup) continue; // 新生成计划订单无需添加到需求
            remainQty = invPlanOccupySupply(remainQty, entry.getValue(), entry.getKey(), supply2Qty, key);
            if (remainQty.compareTo(BigDecimal.ZERO) <= 0)
                break;
        }
        supplyOccupyQty.put(key, supply2Qty);
    }

    protected BigDecimal invPlanOccupySupply(BigDecimal remainQty, BigDecimal vQty, int idx, Map<String, BigDecimal> supply2Qty, String key) {
        if (remainQty.compareTo(BigDecimal.ZERO) <= 0) return remainQty;
        RowData supply = ctx.supplyDatas().fetchRow(idx);
        remainQty = remainQty.subtract(vQty);
        String supplyKey = String.format("%s-%s", supply.getValue(SupplyField.BILLID.getName()),supply.getValue(SupplyField.BILLENTRYID.getName()));
        BigDecimal sQty = remainQty.compareTo(BigDecimal.ZERO) >= 0 ? vQty : remainQty.add(vQty);
        supply2Qty.put(supplyKey, supply2Qty.getOrDefault(supplyKey, BigDecimal.ZERO).add(sQty));
        ctx.supplyDatas().updateValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), idx, Boolean.TRUE);
        ctx.supplyDatas().updateValue(SupplyField.__INV_REQUIRE_KEY_.getName(), idx, key);
        return remainQty;
    }

    protected Map<Long, BigDecimal> calcSupplierQty(RequireRowData requireData, BigDecimal invQty) {
        boolean isPurchaseQuota = isPurchaseQuota(requireData);
        Map<Long, BigDecimal> supplierMap = new HashMap<>(2);
        if (isPurchaseQuota) {// 存在采购配额进行配额分配
            do {//分配一轮一轮，第一轮没量，分配第二轮
                if (invQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                Map<Long, BigDecimal> ratioMap = getSupplierRatio(requireData, invQty);  // 按比例计算各个计划应对应的供应商数量
                for (Entry<Long, BigDecimal> entry : ratioMap.entrySet()) {
                    supplierMap.put(entry.getKey(), supplierMap.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(entry.getValue()));
                    invQty = invQty.subtract(entry.getValue());
                }
            } while (!supplierMap.isEmpty());
        }
        if (supplierMap.isEmpty())
            supplierMap.put(0L, invQty);
        return supplierMap;
    }

    protected List<BigDecimal> calcBatchQty(RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam,BigDecimal qty){
        List<BigDecimal> qtys = invPlanBalanceParam.getBatchCalcService().calcBatch(qty, requireData);
        BigDecimal batchQty = invPlanBalanceParam.getBatchCalcService().calcBatchNoSplit(BigDecimal.ZERO, requireData);  //最小经济批量
        //最小经济批量大于0且供应总量仍不满足时，最后一个批量加上最小经济批量后重新拆分
        if(batchQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal all = invPlanBalanceParam.getRemainQty(); //供需肖像未被占用供应量
            for (BigDecimal q : qtys) {
                all = all.add(q);
            }
            if (!invPlanBalanceParam.getPlanTypeCalc().isEnough(all)) {
                BigDecimal last = qtys.remove(qtys.size() - 1).add(batchQty);
                List<BigDecimal> resultQtys = invPlanBalanceParam.getBatchCalcService().splitBatchQty(last, requireData);
                qtys.addAll(resultQtys);
            }
        }
        return qtys;
    }

    /*初始化周期需求**/
    private void initCycleRequires(CycleMergeStruct cycleMergeStruct, RequireRowData require){
        Integer fixedperiod = MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()),0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        if(materialPlanId != null && materialPlanId > 0){
            if(fixedperiod > 0){
                addCycleRequire(cycleMergeStruct.getFixedRequires(), materialPlanId, require);
            }else if(dynamicperiod > 0){
                addCycleRequire(cycleMergeStruct.getDynamicRequires(), materialPlanId, require);
            }else if(specialperiod > 0){
                addCycleRequire(cycleMergeStruct.getSpecialRequires(), materialPlanId, require);
            }
        }
    }

    private void addCycleRequire(Map<Long, List<Integer>> maps, Long materialPlanId, RequireRowData require){
        List<Integer> requires = maps.computeIfAbsent(materialPlanId, k -> new ArrayList<>(7));
        requires.add(require.getRowIdx());
    }

    /**
     * 去除库存供应策略的调拨需求，作为库存需求
     **/
    protected List<RequireRowData> removeInventoryRequire(List<RequireRowData> collaborates, HashSet<String> requireOrgs,
                                                          DataBalanceTable detailTbl, boolean isAddMapping) {
        Iterator<RequireRowData> iterator = collaborates.iterator();
        List<RequireRowData> inventoryRequire = new ArrayList<>(2);
        while (iterator.hasNext()) {
            RequireRowData requireRowData = iterator.next();
            String supplyStrategy = requireRowData.getString(DefaultField.RequireField.SUPPLY_STRATEGY.getName());
            if (!BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy)) // 忽略非库存供应策略的需求
                continue;
            String supplyOrgId = String.valueOf(requireRowData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            if (!MRPUtil.isTransferRequire(requireOrgs, supplyOrgId, requireRowData))
                continue;
            int origIdx = requireRowData.getRowIdx();
            RequireRowData transfer = requireRowData.clone();
            MRPUtil.updateTransferRequire(transfer, requireRowData,
                    requireRowData.getString(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName()),
                    requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            ctx.loadRequireMaterialExtProps(transfer); // 更新物料扩展属性
            if (transfer.getValue(RequireField.MATERIALATTR.getName()) == null) {
                continue;
            }
            RSMapping rsMapping = detailTbl.getMappingByRequireRowIdx(origIdx);
            if (rsMapping != null) {
                BigDecimal srcQty = MRPUtil.convert(rsMapping.getRequire().
                        getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
                BigDecimal srcRQty = MRPUtil.convert(rsMapping.getRequire().
                        getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                srcQty = srcQty.subtract(MRPUtil.convert(transfer.getValue(RequireField.QTY.getName()),
                        BigDecimal.ZERO));
                srcRQty = srcRQty.subtract(MRPUtil.convert(transfer.getValue(RequireField.QTY.getName()),
                        BigDecimal.ZERO));
                rsMapping.getRequire().update(RequireField.__SUPPLY_QTY__.getName(), srcQty);
                rsMapping.getRequire().update(RequireField.QTY.getName(), srcRQty);
                if (srcQty.compareTo(BigDecimal.ZERO) <= 0) {
                    detailTbl.removeRsMapping(origIdx, rsMapping);
                }
            }
            transfer = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(transfer));
            ctx.requireDatas().lock(transfer.getRowIdx());
            inventoryRequire.add(transfer);
            if (isAddMapping) {
                orderAddMapping(detailTbl, transfer, new ArrayList<>(0), MatchType.LESS); // 用于数据平衡明细匹配用
            }
            iterator.remove();
        }
        return inventoryRequire;
    }

    protected interface PlanTypeCalc {

        BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty);

        boolean isEnough(BigDecimal remainQty);

        BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData require);
    }

    protected static class ReorderPoint implements PlanTypeCalc {
        BigDecimal point;
        boolean lessOrEqualRestock;

        ReorderPoint(BigDecimal point, boolean lessOrEqualRestock) {
            this.point = point;
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            BigDecimal availableQty = remainQty.subtract(rQty);
            if (!isEnough(availableQty)) { //小于等于再订货点，补货至再订货点
                return point.subtract(availableQty);
            } else {
                return null;// 不需要补货返回null
            }
        }

        @Override
        public boolean isEnough(BigDecimal remainQty) { // 大于再订货点时满足，不含等于时等于也满足
            return remainQty.compareTo(point) > 0
                    || (!lessOrEqualRestock && remainQty.compareTo(point) == 0);
        }

        @Override
        public BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData require) {
            BigDecimal remainQty = batchCalcService.calcBatchNoSplit(point, require);
            if (!isEnough(remainQty)) {
                remainQty = remainQty.add(batchCalcService.calcBatchNoSplit(BigDecimal.ZERO, require)); // 库存没有满足再订货点，余量上加最小经济批量
            }
            return remainQty;
        }
    }

    protected static class MaxMinInventory implements PlanTypeCalc {
        BigDecimal max;
        BigDecimal min;
        boolean lessOrEqualRestock;

        public MaxMinInventory(BigDecimal max, BigDecimal min, boolean lessOrEqualRestock) {
            this.max = max;
            this.min = min;
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            BigDecimal availableQty = remainQty.subtract(rQty);
            if (isEnough(availableQty)) {
                return null;
            } else {
                return max.subtract(availableQty);
            }
        }

        @Override
        public boolean isEnough(BigDecimal remainQty) { // 大于最小值时满足
            return remainQty.compareTo(min) > 0
                    || (!lessOrEqualRestock && remainQty.compareTo(min) == 0);
        }

        @Override
        public BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData require) {
            return batchCalcService.calcBatchNoSplit(max, require);
        }
    }

    protected PlanTypeCalc getPlanTypeCalc(RequireRowData requireData, IMRPEnvProvider ctx) {
        String planmode = MRPUtil.convert(requireData.getValue(RequireField.PLANMODE.getName()), "");
        if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planmode)) {
            BigDecimal reorderpoint = MRPUtil.convert(
                    requireData.getValue(RequireField.REORDERPOINT.getName()), BigDecimal.ZERO);
            return new MRPMDataBalanceStep.ReorderPoint(reorderpoint, lessOrEqualRestock);
        } else if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planmode)) {
            BigDecimal min = MRPUtil.convert(requireData.getValue(RequireField.MIN.getName()),
                    BigDecimal.ZERO);
            BigDecimal max = MRPUtil.convert(requireData.getValue(RequireField.MAX.getName()),
                    BigDecimal.ZERO);
            return new MRPMDataBalanceStep.MaxMinInventory(max, min, lessOrEqualRestock);
        }
        return null;
    }

    /**
     * @desc 处理组织内安全水位层调拨类
     */
    protected void resolveInnerTransfer() {
        HashSet<String> requireOrgs = ctx.getRequirorgs();
        final DataBalanceTable detailTbl = ctx.calcBalanceDetails();

        Iterator<String> iter = requireOrgs.iterator();
        StringBuilder sb = new StringBuilder(iter.next());
        while (iter.hasNext())
            sb.append(',').append(iter.next());

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
            logger.warn(String.format("ctxid: %s, mrprunner-collaborate-rOrgs: [%s], collaborates size: %s", ctx.getMRPContextId(), sb, collaborates.size()));
        if (!collaborates.isEmpty()) {
            removeInventoryRequire(collaborates, requireOrgs, detailTbl, true);
            if (collaborates.isEmpty())
                return;
            final ArrayList<RequireRowData> current = new ArrayList<>(collaborates); // 当前要处理的内部需求
            ArrayList<RequireRowData> requires = new ArrayList<>();
            collaborates.clear();
            List<RowData[]> list = createCollaborateSupply(current);
            for (RowData[] next : list) {
                RequireRowData require = (RequireRowData) next[0];
                RowData supply = next[1];
                String supplyOrgId = String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName()));
                Object originRequireOrg = require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
                ArrayList<RowData> occupys = new ArrayList<>();  // 平衡到对应供应
                occupys.add(supply);
                RequireRowData transfer = require.clone();
                detailTbl.addMapping(require, occupys, MatchType.EQUAL);
                deductReserveQty(require, occupys, true);    //调出方保留重扣
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
                    logger.warn(String.format("ctxid: %s, mrprunner-collaborate-bill[mid: %s, rOrgId: %s, sOrgId: %s]",
                            ctx.getMRPContextId(), require.getValue(DefaultField.RequireField.MATERIAL.getName()),
                            require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), supplyOrgId));
                if (MRPUtil.transferRequire(requireOrgs, originRequireOrg, supplyOrgId, supply,
                        require, transfer, detailTbl)) { //生成调拨需求
                    requires.add(transfer);
                }
            }
            collaborates.addAll(requires);
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
            logger.warn(String.format("ctxid: %s, mrprunner-collaborates-real-size: %s", ctx.getMRPContextId(), collaborates.size()));
        return;
    }

    protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
        return ctx.createCollaborateSupply(current);
    }

    /**
     * @param requireRowIdxs
     * @return java.util.List<kd.mmc.mrp.model.table.RequireRowData>
     * @desc 匹配同期需求
     */
    protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
        final DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();

        List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
        samePeriodOccupy(requireRows, detailTbl, supplyTbl);
        return requireRows;
    }

    private void samePeriodOccupy(List<RequireRowData> requireRows, DataBalanceTable detailTbl, SupplymentDataTable supplyTbl) {
        for (Iterator<RequireRowData> iter = requireRows.iterator(); iter.hasNext(); ) {
            ctx.testEnvStatus();
            RequireRowData requireData = iter.next();
            String planMode = String.valueOf(requireData.getValue(RequireField.PLANMODE.getName()));
            boolean isInclude = ctx.isReorderPoint() && MaterialPlanMode.REORDERPOINT.getValue().equals(planMode);
            isInclude = isInclude || ctx.isMPS() && MaterialPlanMode.MPS.getValue().equals(planMode);
            isInclude = isInclude || ctx.isMRP() && MaterialPlanMode.MRP.getValue().equals(planMode);
            if (!isInclude) {
                iter.remove();  // 计划模式不在本次运算范围内的需求不参与数据平衡
                continue;
            }
            String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            if (!kd.bos.util.StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
                iter.remove();
                continue;
            }
            if (samePeriodOccupyRecord(requireData, supplyTbl, detailTbl)) { // 已平衡的需求移除，剩下的需求参与后续平衡
                iter.remove();
            }
        }
    }

    /**
     * @desc 需求同期需求占用, 过程中会需要空结果匹配平衡信息
     */
    protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl, DataBalanceTable detailTbl) {
        List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);

        // 余量调整时记录同期平衡数据，否则仅记录已平衡的需求
        if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.LESS); //记录同期供应
        } else if (requireData.isBalanced()) {
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
        }
        supplyTbl.lock(occupys, requireData.getRowIdx()); // 锁定占用的供应
        return requireData.isBalanced();
    }


    //计算需求的匹配结果
    protected final void modifyOccupy(List<RequireRowData> requireRows) {
        final DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        for (Iterator<RequireRowData> iter = requireRows.iterator(); iter.hasNext(); ) {
            ctx.testEnvStatus();
            RequireRowData requireData = iter.next();
            Object isMergeReq = requireData.getValue(RequireField.__IS_MERGE_.getName());
            String excNum = String.valueOf(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            BigDecimal qty = MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);

            if (isMergeReq == Boolean.TRUE
                    || (qty.compareTo(BigDecimal.ZERO) <= 0 && excNum.contains("100"))) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL); // 合并单据原始需求不参与平衡
                iter.remove();
                continue;
            }
            Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
            if (strategy == null)
                strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
            if (strategy == null && ModelUtil.isMrpCalc(ctx)
                    && !InvPlanUtil.isInvRequire(ctx, requireData) && !ctx.isSpecialPlan()) { //未找到制造策略时记录异常提示
                String msg = MRPUtil.appendExceptionMsg(requireData
                                .getValue(RequireField.EXCEPTIONMESSAGE.getName()),
                        ResManager.loadKDString("未找到制造策略。", "MRPMDataBalanceStep_3",
                                "mmc-mrp-mservice-calcnode", new Object[0]));
                requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                String num = MRPUtil.appendExceptionNumber(requireData
                        .getValue(RequireField.EXCEPTIONNUMBER.getName()), "95");
                requireData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
            }
            if (!"SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
                String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
                if (!kd.bos.util.StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                    detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
                    iter.remove();
                    continue;
                }
            }
            modifyOccupyRecord(requireData, detailTbl);
        }
    }

    /**
     * @return void
     * @desc 数据平衡修改平衡记录
     */
    protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
        List<RowData> occupyData = new ArrayList<>();
        MatchType matchType = DataBalanceUtil.singleModifyOccupy(requireData, ctx, occupyData);
        if (matchType != null) {
            addMapping(detailTbl, requireData, occupyData, matchType);
        }
    }

    /**
     * @param detailTbl
     * @param requireData
     * @param occupyData
     * @param matchType
     * @return void
     * @desc 重载方法添加映射
     */
    protected final void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, MatchType matchType) {
        if (isFabricatedpart(requireData)
                && MRPUtil.convert(requireData.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
            collaborateAddMapping(detailTbl, requireData, occupyData, matchType, true); // 内部毛需求未满足部分加入内部净需求
        } else {
            boolean isTransfer = isTransfer(requireData, matchType);
            if (isTransfer) {
                collaborateAddMapping(detailTbl, requireData, occupyData, matchType); // 欠料部分通过调拨需求匹配运算
            } else {
                orderAddMapping(detailTbl, requireData, occupyData, matchType);
            }
        }
        deductReserveQty(requireData, occupyData);
    }

    /**
     * @param requireData
     * @param occupyData
     * @return void
     * @desc 平衡记录确定后，预留扣减
     */
    protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData) {
        deductReserveQty(requireData, occupyData, false);
    }

    protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData, boolean checkPlanTag) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (!occupyData.isEmpty() && isReserve) {
            List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
            if (check.isEmpty()) check.add(0L);
            Long tag = MRPUtil.convert(requireData.getValue(RequireField.__PLAN_TAG__.getName()),
                    0L); // 按计划标记筛选需求
            if (checkPlanTag && !check.contains(tag)) return;
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            String outPutType = requireDataModel.getOutputType();
            SupplymentDataTable sTable = ctx.supplyDatas();
            Long material = requireData.getLong(RequireField.MATERIAL.getName());
            Long reqBillId = MRPUtil.convert(requireData.getValue(RequireField.BILLID.getName())
                    , 0L); // 需求单据信息
            Long reqBillEntryId = MRPUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()),
                    0L);
            if (reqBillEntryId == 0)
                reqBillEntryId = reqBillId;
            String billEntity = requireData.getString(RequireField.BILL_ENTITY.getName());
            String billNo = requireData.getString(RequireField.BILLNUMBER.getName());
            Integer billEntrySeq = requireData.getInteger(RequireField.BILLENTRYSEQ.getName());
            Integer row = sTable.getR2Row().get(String.format("%s-%s", reqBillId, reqBillEntryId)); // 需求匹配
            String reserve_billno = requireData.getString(RequireField.RESERVE_BILLNO.getName()); // 需求保留信息
            Long reserve_billid = requireData.getLong(RequireField.RESERVE_BILLID.getName());
            Long reserve_billentryid = requireData.getLong(RequireField.RESERVE_BILLENTRYID.getName());
            Integer reserve_billentryseq = requireData.getInteger(RequireField.RESERVE_BILLENTRYSEQ.getName());
            boolean isGetReserveData = !(reserve_billno == null || reserve_billid == null || reserve_billid <= 0);//为null,为0时都没有获取到需求的预留信息
            for (RowData supply : occupyData) { // 供应占用减预留
                Long bill_id = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName())
                        , 0L); // 供应信息
                Long billentry_id = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()),
                        0L);
                if (billentry_id == 0)
                    billentry_id = bill_id;
                String key = String.format("%s-%s", bill_id, billentry_id);
                Integer col = sTable.getS2Col().get(key); // 供应匹配
                BigDecimal supQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()),
                        BigDecimal.ZERO);
                boolean isNeedReserve = true;
                BigDecimal newSupQty = supQty;
                ReserveData s2ReserveData = sTable.getS2Reserve().get(key); // 供应预留信息
                BigDecimal sumSpQty = sTable.getSingleSpSumQty().get(key);
                if (sumSpQty != null) { // 其它同期需求占用情况
                    sumSpQty = sumSpQty.subtract(supQty);
                    sTable.getSingleSpSumQty().put(key, sumSpQty);
                }
                boolean isDependReqReserve = false;
                if (row != null && col != null) {
                    ReserveData selfReserveData = sTable.getReserveDatas().get(String.valueOf(row) + '-' + String.valueOf(col));
                    if (selfReserveData != null && s2ReserveData != null) {
                        // 更新预留改变的平衡明细中的预留量
                        BigDecimal origReserveQty = selfReserveData.getReserveQty();
                        BigDecimal origWeakReserveQty = selfReserveData.getWeakReserveQty();
                        isDependReqReserve = selfReserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0;
                        BigDecimal surplusQty = selfReserveData.subReserveQty(supQty); // 扣减需求占用的预留量
                        if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) {
                            isNeedReserve = false;
                            newSupQty = BigDecimal.ZERO;
                        } else {
                            newSupQty = surplusQty.abs();
                        }
                        origReserveQty = origReserveQty.subtract(selfReserveData.getReserveQty());
                        origWeakReserveQty = origWeakReserveQty.subtract(selfReserveData.getWeakReserveQty());
                        s2ReserveData.addReserveQty(origReserveQty.negate(), false);
                        s2ReserveData.addReserveQty(origWeakReserveQty.negate(), true);
                    }
                }
                isDependReqReserve = isDependReqReserve && isGetReserveData;
                if ((isNeedReserve && MRPUtil.isNeedReserve(ctx, requireData)) || isDependReqReserve) {
                    String reservedType = requireData.getString(RequireField.RESERVEDTYPE.getName());
                    boolean isWeak = StringUtils.equals(reservedType, "B");
                    Map<String, Object> resMap = new HashMap<>(32);
                    resMap.put("ori_bill_obj", billEntity);                                                //修正前的单据
                    resMap.put("ori_bill_no", billNo);
                    resMap.put("ori_bill_id", reqBillId);
                    resMap.put("ori_billentry_id", reqBillEntryId);
                    resMap.put("ori_billentry_seq", billEntrySeq);
                    resMap.put("bill_obj", isGetReserveData ? outPutType : billEntity);
                    resMap.put("r_sale_org", requireData.getLong(RequireField.PRODUCTIONORGUNIT.getName()));      // 需求单据信息
                    resMap.put("r_biz_date", requireData.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null? requireData.getLong(RequireField.DATE.getName()) :  requireData.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
                    resMap.put("bill_no", isGetReserveData ? reserve_billno : billNo);
                    resMap.put("bill_id", isGetReserveData ? reserve_billid : reqBillId);
                    resMap.put("billentry_id", isGetReserveData ? reserve_billentryid : reqBillEntryId);
                    resMap.put("billentry_seq", isGetReserveData ? reserve_billentryseq : billEntrySeq);
                    resMap.put("s_org", supply.getLong(SupplyField.SUPPLYORGUNIT.getName()));     // 供应单据信息
                    resMap.put("bal_obj", supply.getString(SupplyField.BILL_ENTITY.getName()));
                    Long supBillId = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()),
                            0L);
                    Long supBillEntryId = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()),
                            0L);
                    if (supBillEntryId == 0)
                        supBillEntryId = supBillId;
                    resMap.put("bal_id", supBillId);
                    resMap.put("s_billnum", supply.getString(SupplyField.BILLNUMBER.getName()));
                    resMap.put("s_entryseq", supply.getInteger(SupplyField.BILLENTRYSEQ.getName()));
                    resMap.put("s_biz_date", supply.getLong(SupplyField.DATE.getName()));
                    resMap.put("bal_entryid", supBillEntryId);
                    resMap.put("s_materiel", material);
                    resMap.put("s_unit", requireData.getLong(RequireField.BASEUNIT.getName()));
                    resMap.put("s_baseunit", requireData.getLong(RequireField.BASEUNIT.getName()));
                    resMap.put("qty", newSupQty);
                    resMap.put("base_qty", newSupQty);
                    resMap.put("ori_qty", newSupQty);
                    resMap.put("isweak", isWeak);
                    resMap.put("change_type", "1");                                // 预留单变更类型；1-保留；2-释放；3-扣减
                    resMap.put("create_date", new Date());                           // 预留单创建日期
                    resMap.put("creater", RequestContext.get().getCurrUserId());                                  // 预留单创建人
                    resMap.put("reservesource", "MRP");                                  // 预留单预留来源
                    resMap.put("priority", requireData.getInteger(RequireField.__PRIORITY_LEVEL__.getName()));
                    resMap.put("isgenreserve", MRPUtil.convert(requireData.getValue(RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE));
                    // 弱预留单需减去现货预留量
                    if (sumSpQty != null && s2ReserveData != null) {
                        sumSpQty = sumSpQty.subtract(s2ReserveData.getReserveQty());
                        BigDecimal ocpWeakQty = s2ReserveData.getWeakReserveQty().subtract(sumSpQty);
                        if (sumSpQty.compareTo(BigDecimal.ZERO) >= 0
                                && ocpWeakQty.compareTo(BigDecimal.ZERO) > 0) {
                            resMap.put("ocp_weak_qty", ocpWeakQty);
                            s2ReserveData.addReserveQty(ocpWeakQty.negate(), true);
                        }
                    }
                    List<Map<String, Object>> list = ctx.getReserveCacheData()
                            .computeIfAbsent(material.toString(), k -> new ArrayList<>(16));

                    if (isDependReqReserve) {
                        if (newSupQty.compareTo(BigDecimal.ZERO) > 0) {
                            Map<String, Object> cloneMap = new HashMap<>(resMap);
                            list.add(cloneMap);
                        }
                        resMap.put("qty", supQty.subtract(newSupQty));
                        resMap.put("base_qty", supQty.subtract(newSupQty));
                        resMap.put("ori_qty", supQty.subtract(newSupQty));
                        resMap.put("isDependReqReserve", "1");
                    }
                    Boolean isStorageSupply = MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()),Boolean.FALSE);
                    if (isStorageSupply) {
                        resMap.put("s_warehouse", supply.getLong(SupplyField.WAREHOUSE.getName()));  // 仓库
                        resMap.put("s_location", supply.getLong(SupplyField.STOCKLOT.getName())); // 仓位
                        resMap.put("s_invstatus", supply.getLong(SupplyField.STOCKSTATUS.getName()));  // 库存状态
                        resMap.put("s_invtype", supply.getLong(SupplyField.STOCKTYPE.getName()));   // 库存类型
                    }
                    list.add(resMap);
                }
            }
        }
    }

    private void addTransferDemand(List<RequireRowData> transferDemands, RequireRowData requireData) {
        for (RequireRowData rData : transferDemands) {
            if (rData.getRowIdx().equals(requireData.getRowIdx()))
                return;
        }
        transferDemands.add(requireData);
    }


    private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, MatchType matchType) {
        collaborateAddMapping(detailTbl, requireData, occupyData, matchType, false);
    }

    /**
     * @param requireData
     * @param occupyData
     * @return void
     * @desc 调拨需求形成的欠料对应匹配处理
     */
    private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, MatchType matchType, boolean isGrossDemand) {
        if (MatchType.EQUAL == matchType) {
            detailTbl.addMapping(requireData, occupyData, MatchType.EQUAL);
        } else {
            BigDecimal rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
            if (rQty.compareTo(BigDecimal.ZERO) <= 0)
                return;
            if (!occupyData.isEmpty()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (RowData s : occupyData)
                    sum = sum.add(MRPUtil.toBigDecimal(s.getValue(SupplyField.QTY.getName())));
                RequireRowData split = split(requireData, sum);
                if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null)
                    split.update(RequireField.QTY.getName(), rQty);
                detailTbl.addMapping(split, occupyData, MatchType.LESS);
                requireData.setBalanced(false);
                requireData.update(RequireField.QTY.getName(), rQty.subtract(sum));
                requireData.getOccupys().clear();
            } else if (detailTbl.getMappingByRequireRowIdx(requireData.getRowIdx()) == null) {
                detailTbl.addMapping(requireData, occupyData, MatchType.LESS);
            }
            if (isGrossDemand) {
                addTransferDemand(internalNetDemands, requireData); // 未满足的关联毛需求加入内部净需求
            } else {
                addTransferDemand(collaborates, requireData); // 未满足的调拨需求加入关联需求
            }
        }
    }

    protected void orderAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, MatchType matchType) {
        if (ctx.isAllowPast()) {// 允許跳越
            detailTbl.addMapping(requireData, occupyData, matchType);
        } else {
            Long oldDate = MRPUtil.convert(requireData.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
            if (matchType == MatchType.LESS && oldDate <= ctx.getPlanDate().getTime()) {
                String orgId = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
                String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
                int mt = MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()),
                        MaterialAttribute.OTHER.getValue());
                long date;
                if (MaterialAttribute.PURCHASEDPART.getValue() == mt) { //外购件将日期改为计划开始时间
                    date = ctx.getPlanDate().getTime();
                } else { // 按供应组织与需求组织的工作日历取日期
                    date = ctx.dateManager().get(supplyOrgId, orgId).getDate(ctx.getPlanDate(), false).getTimeInMillis();
                }
                requireData.update(RequireField.__SRC_DATE__.getName(), oldDate);  //原需求日期
                if (!occupyData.isEmpty() && oldDate.longValue() != date) {
                    BigDecimal rQty = MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                    BigDecimal sum = BigDecimal.ZERO;
                    for (RowData s : occupyData)
                        sum = sum.add(MRPUtil.toBigDecimal(s.getValue(SupplyField.QTY.getName())));
                    RequireRowData split = split(requireData, sum);
                    if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null)
                        split.update(RequireField.QTY.getName(), rQty);
                    detailTbl.addMapping(split, occupyData, MatchType.LESS);
                    requireData.update(RequireField.DATE.getName(), date);
                    requireData.setBalanced(false);
                    requireData.update(RequireField.QTY.getName(), rQty.subtract(sum));
                    requireData.getOccupys().clear();
                    if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
                        detailTbl.addMapping(requireData, new ArrayList<>(), MatchType.LESS);
                    }
                } else {
                    requireData.update(RequireField.DATE.getName(), date);
                    detailTbl.addMapping(requireData, occupyData, MatchType.LESS);
                }
            } else {
                detailTbl.addMapping(requireData, occupyData, matchType);
            }
        }
    }

    protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
        Integer mAttr = MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()),
                MaterialAttribute.OTHER.getValue());
        String requireOrgId = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        return matchType == MatchType.LESS && !requireOrgId.equals(supplyOrgId)
                && MaterialAttribute.STORAGEPART.getValue() == mAttr;
    }

    protected boolean isFabricatedpart(RequireRowData row) {
        return MaterialAttribute.STORAGEPART.getValue() == MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()),
                MaterialAttribute.OTHER.getValue());
    }

    protected RequireRowData split(RequireRowData requireData, BigDecimal rQty) {
        RequireRowData clone = requireData.clone();
        clone.setBalanced(true);
        clone.setBomRow(requireData.getBomRow());
        clone.setNewQrequireQty(BigDecimal.ZERO);
        clone.update(RequireField.QTY.getName(), rQty);
        clone.getOccupys().addAll(requireData.getOccupys());
        return clone;
    }

    public String getDesc() {
        return Tips.getDataBalance();
    }
}
