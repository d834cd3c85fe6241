package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.id.ID;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

public class MRPDataBalanceResolver implements IEventResolver {
	/**
	 * exeBatchByPolicy and executeCyclePurQuotaAllocation use this field, not the ctx parameters.
	 */
	protected IMRPEnvProvider ctx;

	protected void executePurQuotaAllocation(IMRPEnvProvider ctx, RSMapping mapping,
			List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache, Map<Long, BigDecimal> orgiRatio) {
		RequireRowData require = mapping.getRequire();

		PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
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
			long specialperiod = (long) MRPUtil.convert(
					require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
			dealPurQuotaSpecialCycles(ctx, specialList, specialperiod, purQuotaRich);
		}
		// 处理动态物料供应关系
		for (Map.Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
			List<RSMapping> dynamicList = dynamicentry.getValue();
			RequireRowData require = dynamicList.get(0).getRequire();
			int dynamicperiod = (int) MRPUtil.convert(
					require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
			dealPurQuotaDynamicCycles(ctx, dynamicList, dynamicperiod, purQuotaRich);
		}
		// 处理固定周期物料供应关系
		for (Map.Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
			List<RSMapping> fixedList = fixedEntry.getValue();
			RequireRowData require = fixedList.get(0).getRequire();
			int fixedperiod = (int) MRPUtil.convert(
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

		PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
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

}
