/*
 * Pulls forward ordinary demand rows in the MRP requirement table so that safety-stock
 * requirements are met earlier. It first splits the table into safety-stock rows, grouped per
 * material by date, and ordinary rows, whose earliest date is kept. Then it walks each material's
 * safety-stock rows in ascending date order. Type "B" rows cover a quantity by moving later demand
 * to the safety-stock start date, splitting a row when only part is needed. Type "C" rows treat
 * the quantity as a number of days and move each demand forward by that many days. adjustRequire
 * rewrites the date and tags every moved row with an exception message and number.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 安全库存的需求数据联动提前
 */
public class MRPMSafeInvResolveStep extends AbstractMRPSubStep {

    /**
     * Set at the start of executeImpl and shared with adjustRequire, which changes rows in place.
     */
    private RequirementDataTable requireTbl;

    private final static Log logger = LogFactory.getLog(MRPMSafeInvResolveStep.class);

    /**
     * The step holds no state of its own beyond the context passed up to the superclass.
     */
    public MRPMSafeInvResolveStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Returns the localized step name.
     */
    public String getDesc() {
        return ResManager.loadKDString("安全库存需求提拉", "MRPMSafeInvResolveStep_0", "mmc-mrp-mservice-calcnode",
                new Object[0]);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireTbl = ctx.requireDatas();
        int size = ctx.requireDatas().size();
        if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format("mrprunner-safeInv-resolve :ctxid: %s, runLog: %s", ctx.getMRPContextId(),
                    ctx.getRunLogNumber()));
        }
        // Keyed by material id; each TreeMap orders that material's safety-stock rows by date, and
        // a later row with the same date replaces an earlier one.
        Map<Long, TreeMap<Long, RequireRowData>> materialMap = new HashMap<>(2);
        // Stays Long.MAX_VALUE when there are no ordinary rows, so the "C" start date then falls
        // back to the calendar begin date.
        Long earliestRequireDate = Long.MAX_VALUE;
        for (int i = 0; i < size; i++) {//物料，日期，需求数量
            boolean isStock = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), i), Boolean.FALSE);
            RequireRowData row = requireTbl.fetchRow(i);
            // A missing date falls back to the current time.
            Long date = MRPUtil.convert(row.getValue(DefaultField.RequireField.DATE.getName()), System.currentTimeMillis());
            if (isStock) {
                Long mid = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
                TreeMap<Long, RequireRowData> safeInvs = materialMap.computeIfAbsent(mid, k -> new TreeMap<>());
                if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                    logger.warn(
                            String.format("mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, requireDate: %s",ctx.getMRPContextId(),
                                    ctx.getRunLogNumber(), row.getValue(DefaultField.RequireField.MATERIAL.getName()), new Date(date)));
                }
                safeInvs.put(date, row);
            } else {
                // Only ordinary rows count toward the earliest demand date, which can become the
                // start date for "C" rows.
                earliestRequireDate = Math.min(earliestRequireDate, date);
            }
        }
        for (Map.Entry<Long, TreeMap<Long, RequireRowData>> entry : materialMap.entrySet()) {
            TreeMap<Long, RequireRowData> safeInvs = entry.getValue();
            // Reversing the descending key set gives ascending date order, so earlier safety-stock
            // periods are handled first.
            Iterator<Long> safeDateIter = safeInvs.descendingKeySet().descendingIterator();
            // Maps an original demand date to the quantity already pulled forward from that date,
            // so later steps can re-cover it or a later safety-stock row can reuse it.
            HashMap<Long,BigDecimal> requireAdjust = new HashMap<>();
            // lastSafeQty and lastEnd carry the previous "B" row's quantity and the day after its
            // end over to the next row of the same material.
            BigDecimal lastSafeQty = BigDecimal.ZERO;
            Long lastEnd = null;
            String safe_inv_advance_start_date = (String)ctx.getCfgValue(EnvCfgItem.SAFE_INV_ADVANCE_START_DATE);
            boolean isEarliestRequiredate = "EARLIEST_REQUIREDATE".equals(safe_inv_advance_start_date);
            while (safeDateIter.hasNext()) {
                Long date = safeDateIter.next();//安全库存日期
                RequireRowData requireData = safeInvs.get(date);
                BigDecimal safeRequire = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));//需求数
                String type = String.valueOf(requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
                if("B".equals(type)){
                    // Periods that began before the plan date are treated as starting on the plan
                    // date; dates are milliseconds and 86400000 is one day.
                    Long start = Math.max(date, ctx.getPlanDate().getTime());
                    ColumnDatas rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                    Long end = (Long) requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());//失效日期
                    Long outlook = ctx.getPlanDate().getTime() + ctx.getPlanOutLook() * 86400000L;
                    // The safety-stock period is clipped to the planning horizon; without an invalid
                    // date it lasts to the horizon.
                    end = end == null ? outlook : Math.min(end, outlook);
                    // Demand is searched from the day after start, since demand on start itself
                    // needs no pulling.
                    Long requireDate = start + 86400000;
                    String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    // A period that ended before the plan date has nothing to cover.
                    if(ctx.getPlanDate().getTime() > end){
                        continue;
                    }
                    if (lastEnd != null) {
                        // Days between the previous period's end and this start drop their pulled
                        // quantities out of the carried stock level.
                        while (lastEnd <= start) {
                            BigDecimal consume = requireAdjust.remove(lastEnd);
                            if (consume != null) {
                                lastSafeQty = lastSafeQty.subtract(consume);
                            }
                            lastEnd += 86400000;
                        }
                        // Only the increase over the quantity still carried from the previous
                        // period must be covered. For example, a previous level of 10 and a new
                        // level of 15 leave 5.
                        safeRequire = safeRequire.subtract(lastSafeQty);
                        // If the carried level already covers this row, quantities pulled for the
                        // following days are added back until something is left to cover or
                        // nothing remains.
                        while (safeRequire.compareTo(BigDecimal.ZERO) <= 0 && !requireAdjust.isEmpty() && lastEnd <= outlook) {
                            BigDecimal consume = requireAdjust.remove(lastEnd);
                            if(consume != null){
                                safeRequire = safeRequire.add(consume);
                            }
                            lastEnd += 86400000;
                        }
                        if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        // Resumes on the first day not yet handled by the previous period.
                        start = lastEnd - 86400000;
                        requireDate = lastEnd;
                        if (start > end) {
                            continue;
                        }
                    }
                    // Scans demand day by day up to the horizon, pulling it to start until
                    // safeRequire reaches zero.
                    while (requireDate <= outlook) {
                        List<Integer> rows = rCol.get(requireDate);
                        if(rows.isEmpty()){
                            requireDate += 86400000;
                            continue;
                        }
                        BigDecimal adv = BigDecimal.ZERO;
                        for (Integer idx : rows) {
                            String m = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
                            // Only ordinary demand of the same material is moved, never other
                            // safety-stock rows, and only while some safety quantity is left.
                            if(mId.equals(m) && !MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), idx), Boolean.FALSE)
                                    && safeRequire.signum() > 0){
                                BigDecimal rQty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), idx), BigDecimal.ZERO);
                                // A row is moved whole when it fits. Otherwise it is split: for
                                // example, 4 still needed from a row of 8 moves a row of 4, and a
                                // clone of 4 is appended to the table with the old date.
                                if(safeRequire.compareTo(rQty) >= 0){
                                    adv = adv.add(rQty);
                                    safeRequire = safeRequire.subtract(rQty);
                                }else{
                                    RequireRowData rData = requireTbl.fetchRow(idx);
                                    RequireRowData split = rData.clone();
                                    rData.update(DefaultField.RequireField.QTY.getName(), safeRequire);
                                    split.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(safeRequire));
                                    requireTbl.fill(split);
                                    adv = adv.add(safeRequire);
                                    safeRequire = BigDecimal.ZERO;
                                }
                                //提前
                                adjustRequire(idx, start);
                            }
                        }
                        // Adds to any quantity already recorded for this date by an earlier pass.
                        BigDecimal preAdv = requireAdjust.get(requireDate);
                        if(preAdv != null){
                            adv = adv.add(preAdv);
                        }
                        requireAdjust.put(requireDate, adv);
                        // Once this day is covered, start moves forward. The quantity pulled from
                        // that new start day is consumed there, so it becomes the next amount to
                        // cover.
                        if(safeRequire.compareTo(BigDecimal.ZERO) <= 0){
                            do{
                                start += 86400000;
                                if(start > end){
                                    break;
                                }
                                safeRequire = requireAdjust.remove(start);
                                // Demand cannot be pulled from a day onto itself, so the search
                                // date moves past start.
                                if(safeRequire != null && start.longValue() == requireDate.longValue()){
                                    requireDate = requireDate + 86400000;
                                }
                            } while (safeRequire == null && !requireAdjust.isEmpty());
                            // The period has ended, so the rest of the horizon is not searched.
                            if(start > end){
                                safeRequire = BigDecimal.ZERO;
                                break;
                            }
                        }else{
                            requireDate = requireDate + 86400000;
                        }
                    }
                    // The full quantity of this row is carried, not the remainder left after
                    // lastSafeQty was subtracted.
                    lastSafeQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
                    lastEnd = end + 86400000;
                }else if("C".equals(type)){
                    MRPWorkCalendarManager manager = ctx.dateManager();
                    String org = String.valueOf(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                    String supplyOrg = String.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
                    // When no supply org is set, the production org is used for both calendar
                    // lookups.
                    if (DynamicObjDataUtil.isNullStringOr0Long(supplyOrg)) {
                        supplyOrg = org;
                    }
                    Long start = manager.getBeginDateRequire(supplyOrg, org).getTime();
                    // The start is the later of the calendar begin date and either the earliest
                    // ordinary demand date or the safety-stock date, as the config chooses.
                    start = Math.max(start, isEarliestRequiredate?earliestRequireDate:date);
                    ColumnDatas rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                    // A missing invalid date falls back to the current time, then it is clipped to
                    // the calendar outlook end.
                    Long end =  MRPUtil.convert(requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName()),System.currentTimeMillis());
                    end = Math.min(end, manager.getEndDateOutLook(supplyOrg, org).getTime());
                    Long requireDate = start;
                    // For "C" rows the quantity is a number of days; any fraction is dropped.
                    int safeDay = safeRequire.intValue();
                    if (safeDay > 0 && end > start) {
                        String mId = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
                        // Each demand day after start moves to start. Once requireDate is safeDay
                        // days past start, start moves by one day. With safeDay 2 and start S,
                        // days S+1 and S+2 go to S, and S+3 goes to S+1. Each later demand is
                        // therefore moved forward by two days.
                        while (requireDate < end) {
                            requireDate = requireDate + 86400000;
                            List<Integer> rows = rCol.get(requireDate);
                            for (Integer idx : rows) {
                                String m = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
                                if(mId.equals(m) && !MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), idx), Boolean.FALSE)){
                                    adjustRequire(idx,start);
                                }
                            }
                            if (start + safeDay * 86400000L == requireDate) {
                                start = start + 86400000;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves one row to the given date and records why the date changed.
     */
    private void adjustRequire(int idx, long start){
        RequireRowData rowData = requireTbl.fetchRow(idx);
        Long oldDate = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.DATE.getName()), System.currentTimeMillis());
        Object mid = rowData.getValue(DefaultField.RequireField.MATERIAL.getName());
        if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format("mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, oldDate: %s, newDate: %s",
                    ctx.getMRPContextId(), ctx.getRunLogNumber(),mid, new Date(oldDate),new Date(start)));
        }
        requireTbl.updateValue(DefaultField.RequireField.DATE.getName(), idx, start);
        // Appends to the row's existing exception text and code rather than replacing them.
        String msg = MRPUtil.appendExceptionMsg(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx),
                ResManager.loadKDString("需求日期因为安全库存提前。", "MRPMSafeInvResolveStep_1", "mmc-mrp-mservice-calcnode",
                        new Object[0]));
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx, msg);
        String num = MRPUtil.appendExceptionNumber(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx),
                "94");
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx, num);
    }
}
