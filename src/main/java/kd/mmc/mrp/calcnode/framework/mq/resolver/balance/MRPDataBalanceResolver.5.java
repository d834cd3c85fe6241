package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.DynamicCycleVo;

public class MRPDataBalanceResolver implements IEventResolver {

	protected IMRPEnvProvider ctx;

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
                // Only DATE is moved to the cycle head's date. The origin demand date is kept, so
                // cycles are always computed from the untouched date.
                nxMapping.getRequire().update(RequireField.DATE.getName(), mergeDate.getTime());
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
        Integer fixedperiod = (Integer) MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = (Integer) MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = (Long) MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = (Long) MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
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
}
