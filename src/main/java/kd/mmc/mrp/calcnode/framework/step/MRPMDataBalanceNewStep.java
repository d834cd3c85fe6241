/*
 * Balances MRP requirements against supplies by extending the parent balance step. cycleOccupy
 * runs matching passes per supply priority; each pass (cycle) runs the parent occupy loop and then
 * a second pass over requirements that came up short under on-way-transfer orgs. For each
 * requirement, singleModifyOccupy finds candidate supplies, filters and sorts them, walks them
 * while adding up quantity, records the occupied rows, locks them, and reports EQUAL or LESS.
 * Safe-stock requirements are moved out of balancing into safeInvs, and executeImpl returns them
 * with collaborates. The passes share state through unFullRequires, isCenterWarehouseCycle,
 * currentPriotiry, isNullValueMatch and the local param __MRP_PRODUCT_SUBSTITUTE__.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * MRP供需平衡步骤
 *
 */
public class MRPMDataBalanceNewStep extends MRPMDataBalanceStep {

	private static Log logger = LogFactory.getLog(MRPMDataBalanceNewStep.class);
	/**
	 * Holds requirements that got LESS in the first pass under an on-way-transfer org. Each pass
	 * sorts them with RequirePriorityComparator, feeds them to modifyOccupy with
	 * isCenterWarehouseCycle set to true, and then clears the list.
	 */
	protected List<RequireRowData> unFullRequires = new ArrayList<RequireRowData>();
	/**
	 * True only while that second pass runs. It is passed to findSupplys and sortByPriority, and
	 * modifyOccupyRecord uses it to decide whether a LESS result is deferred or recorded.
	 */
	protected boolean isCenterWarehouseCycle = false;
	/**
	 * Keyed by the supply org id as a string, or the production org id when the supply org is
	 * null, so a later safe-stock requirement for the same org replaces the earlier entry.
	 */
	protected HashMap<String, SafeInvStatistics> safeInvs = new HashMap<>();
	/**
	 * Set by cycle. In RECEIVE_ADJUST mode, singleModifyOccupy drops supplies whose
	 * __PRIORITY_LEVEL__ differs from this value.
	 */
	protected int currentPriotiry = -1;

	/**
	 * Requirements that fail isCreateCollaborateBill are recorded in the balance details as LESS
	 * with no supplies. They are then removed from the caller's list through the iterator, so only
	 * the remaining rows reach ctx.createCollaborateSupply. A null or empty list yields an empty
	 * result.
	 */
	@Override
	protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {

		if (current != null && !current.isEmpty()) {
			Iterator<RequireRowData> it = current.iterator();
			// 过滤不生成协作需求的物料
			while (it.hasNext()) {
				RequireRowData requireRowData = it.next();
				if (!isCreateCollaborateBill(requireRowData)) {
					orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<RowData>(), MatchType.LESS);
					it.remove();
				}
			}
			return ctx.createCollaborateSupply(current);
		}
		return new ArrayList<RowData[]>();
	}

	/**
	 * 是否生成协作需求
	 * 
	 * @param requireRowData
	 * @return
	 */
	private boolean isCreateCollaborateBill(RequireRowData requireRowData) {

		// The material attribute falls back to OTHER when it is missing, so only rows explicitly
		// marked STORAGEPART return true.
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		int value = MRPUtil.convert(requireRowData.getValue(RequireField.MATERIALATTR.getName()),
				MaterialAttribute.OTHER.getValue());

		if (MaterialAttribute.STORAGEPART.getValue() == value) {
			return true;
		}
		return false;
	}

	/**
	 * 需求是否是调拨
	 * 
	 * @param requireData
	 * @return
	 */
	@Override
	protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
		// Org ids are compared as strings, so two null orgs both become "null" and count as equal,
		// which means no transfer. A transfer that was fully met (EQUAL) is taken out of
		// collaborates by row index, and true is returned only for a LESS transfer.
		String requireOrgId = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		boolean isTransfer = !requireOrgId.equals(supplyOrgId) && isFabricatedpart(requireData);
		if (isTransfer && matchType == MatchType.EQUAL) {
			collaborates.removeIf(require -> Objects.equals(require.getRowIdx(), requireData.getRowIdx()));
		}
		return matchType == MatchType.LESS && isTransfer;
	}

	/**
	 * Uses the same material-attribute test as isCreateCollaborateBill: true only for STORAGEPART,
	 * with a missing value treated as OTHER.
	 */
	@Override
	protected boolean isFabricatedpart(RequireRowData row) {
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
				MaterialAttribute.OTHER.getValue());
		if (MaterialAttribute.STORAGEPART.getValue() == value) {
			return true;
		}
		return false;
	}

	public MRPMDataBalanceNewStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	public MRPMDataBalanceNewStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
		super(ctx, isReplaceBalance);
	}

	@Override
	protected IMRPResult executeImpl() {
		// The parent run fills collaborates, and through the overridden hooks in this class it
		// also fills safeInvs, before both go into the result.
		super.executeImpl();
		return new MRPDataBalanceNewResult(collaborates, safeInvs);
	}

	@Override
	protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
		// SURPLUS_ADJUST mode runs one parent pass and one deferred second pass with no priority
		// loop, so currentPriotiry keeps whatever value it last had.
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			super.cycleOccupy(priorityIter, rCol);
			isCenterWarehouseCycle = true;
			unFullRequires.sort(new RequirePriorityComparator());
			modifyOccupy(unFullRequires);
			unFullRequires.clear();
			isCenterWarehouseCycle = false;
		} else {
			int[] prioritys = ctx.getSupplyPrioritys();
			//把iterator放入list，因为迭代需要回退
			List<Comparable<?>> requires = new ArrayList<Comparable<?>>();
			while (priorityIter.hasNext()) {
				requires.add(priorityIter.next());
			}
			kd.mmc.mrp.integrate.entity.RequireDataModel requireDataModel = ctx
					.getService(kd.mmc.mrp.integrate.entity.RequireDataModel.class);
			boolean isByFlex = requireDataModel.isByFlex();
			boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
			// Replace balance runs one pass at priority 0 with null-value matching on and the
			// center flag set to true beforehand; singleModifyOccupy also recomputes that flag per
			// org in this mode.
			if (isReplaceBalance) {
				isNullValueMatch = true;
				isCenterWarehouseCycle = true;
				cycle(0, requires, rCol);
			} else if (isByFlex) {
				boolean isRollOver = Boolean.class.cast(ctx.getCfgValue(EnvCfgItem.SUPPLY_ROLL_OVER_ENABLED));
				// Rolling mode: for each priority it runs exact matching, then null-value matching
				// if the model allows it, then both again with the product-substitute flag on. All
				// four phases finish for one priority before the next priority starts.
				if (isRollOver) {// 滚动方案
					prioritys = getPrioritys(prioritys);
					for (int priority : prioritys) {
						this.isNullValueMatch = false;
						cycle(priority, requires, rCol);
						if (havNullValueMatch) {
							this.isNullValueMatch = true;
							cycle(priority, requires, rCol);
						}
						// The substitute flag is reset in finally so that later passes read false
						// even if a cycle throws.
						try {
							this.isNullValueMatch = false;
							ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", true);
							cycle(priority, requires, rCol);
							if (havNullValueMatch) {
								this.isNullValueMatch = true;
								cycle(priority, requires, rCol);
							}
						} finally {
							ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", false);
						}
					}
				} else {// 方案优先
					// Plan-first mode: each phase covers every priority before the next phase
					// starts, in the order exact, null-value, substitute exact, substitute
					// null-value.
					this.isNullValueMatch = false;
					flexMatch(requires, rCol, prioritys);
					if (havNullValueMatch) {
						this.isNullValueMatch = true;
						flexMatch(requires, rCol, prioritys);
					}
					try {
						this.isNullValueMatch = false;
						ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", true);
						productSubstitute(requires, rCol, prioritys);
						if (havNullValueMatch) {
							this.isNullValueMatch = true;
							productSubstitute(requires, rCol, prioritys);
						}
					} finally {
						ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", false);
					}
				}
			} else {
				// With no configured priorities, a single pass at priority 0 runs with null-value
				// matching already on.
				if (prioritys.length <= 0) {
					isNullValueMatch = true;
					cycle(0, requires, rCol);
				} else {
					// Exact matching runs over every priority, and then, if the model allows it,
					// null-value matching runs over every priority again.
					this.isNullValueMatch = false;
					cycleMatch(requires, rCol, prioritys);
					if (havNullValueMatch) {
						this.isNullValueMatch = true;
						cycleMatch(requires, rCol, prioritys);
					}
				}
			}
		}
	}

	/**
	 * Priorities are run in array order, with a trailing 0 added when none is present. For
	 * example, [1, 2] becomes passes at 1, 2 and 0.
	 */
	protected void cycleMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
		prioritys = getPrioritys(prioritys);
		for (int priority : prioritys) {
			cycle(priority, requires, rCol);
		}
	}

	/**
	 * Protected hook for the plan-first exact and null-value phases; here it runs the same
	 * priority loop as cycleMatch.
	 */
	protected void flexMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
		cycleMatch(requires, rCol, prioritys);
	}

	/**
	 * Protected hook for the plan-first substitute phases; here it also runs cycleMatch.
	 */
	protected void productSubstitute(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
		cycleMatch(requires, rCol, prioritys);
	}

	/**
	 * Returns the same array when it already contains 0. Otherwise Arrays.copyOf makes an array
	 * one slot longer, and the new last element defaults to 0.
	 */
	private int[] getPrioritys(int[] prioritys) {
		boolean hasZero = false;
		for (int p : prioritys) {
			if (p == 0) {
				hasZero = true;
				break;
			}
		}
		return hasZero ? prioritys : Arrays.copyOf(prioritys, prioritys.length + 1);
	}

	/**
	 * Runs the parent occupy loop at the given priority, then reprocesses the deferred short
	 * requirements as the center-warehouse pass. Passing a copy keeps that iteration apart from
	 * changes to unFullRequires made during the pass, for example by ReplaceUtil.replaceOp, which
	 * receives that list.
	 */
	private void cycle(int priority, List<Comparable<?>> requires, ColumnDatas rCol) {
		currentPriotiry = priority;
		super.cycleOccupy(requires.iterator(), rCol);
		isCenterWarehouseCycle = true;
		unFullRequires.sort(new RequirePriorityComparator());
		modifyOccupy(new ArrayList<>(unFullRequires));
		unFullRequires.clear();
		isCenterWarehouseCycle = false;
	}

	/**
	 * Outside SURPLUS_ADJUST, this filters the fetched requirements. Safe-stock rows moved to
	 * safeInvs are dropped, merged rows are kept whatever their quantity, non-positive rows are
	 * dropped unless their exception number contains "100", and positive rows with an exception
	 * are recorded as EQUAL with no supplies and then dropped.
	 */
	@Override
	protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			return super.samePeriodOccupy(requireRowIdxs);
		}
		RequirementDataTable requireTbl = ctx.requireDatas();
		List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
		Iterator<RequireRowData> iter = requireRows.iterator();
		while (iter.hasNext()) {
			RequireRowData require = iter.next();
			if (!safeInvResolve(require, ctx.supplyDatas())) {
				iter.remove();
				continue;
			}
			BigDecimal qty = MRPUtil.convert(require.getValue(DefaultField.RequireField.QTY.getName()),
					BigDecimal.ZERO);
			Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
			// Identity comparison: only the shared Boolean.TRUE instance counts as merged.
			if (isMergeReq == Boolean.TRUE) {
				continue;
			}
			// String.valueOf turns a missing exception number into "null", so the contains check
			// still runs without a null check.
			String num = String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				if (num.contains("100")) {// 异常编号包含100的非正数需求保留
					continue;
				}
				iter.remove();
			} else {
				String exp = require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
						: String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
				// 有异常的需求不参与平衡
				if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
					ctx.calcBalanceDetails().addMapping(require, new ArrayList<RowData>(), MatchType.EQUAL);
					iter.remove();
				}
			}
		}
		return requireRows;
	}

	/**
	 * Safe-stock rows moved to safeInvs report true so the caller treats them as done. Otherwise
	 * the same-period supplies are always locked to this requirement. The mapping is always
	 * written as LESS in SURPLUS_ADJUST mode, and in other modes only once the row is balanced, as
	 * EQUAL.
	 */
	@Override
	protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl,
			DataBalanceTable detailTbl) {
		if (!safeInvResolve(requireData, supplyTbl)) {
			// 安全库存需求在同期匹配时默认计算完成
			return true;
		}
		List<Integer> occupys = singleSamePeriodOccupy(requireData, ctx);
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.LESS);
		} else if (requireData.isBalanced()) {// 计算完成后才添加明细
			detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
		}
		supplyTbl.lock(occupys, requireData.getRowIdx());
		return requireData.isBalanced();
	}

	/**
	 * Returns true when the requirement should take part in normal balancing. That holds for
	 * non-stock rows, for type "A" rows, and for stock rows with an exception number when the OOR
	 * strategy is RECORDEXCEPTIONTAG. All other stock rows become SafeInvStatistics entries and
	 * return false.
	 */
	private boolean safeInvResolve(RequireRowData requireData, SupplymentDataTable supplyTbl) {
		boolean isStock = MRPUtil.convert(requireData.getValue(RequireField.ISSTOCK.getName()),
				Boolean.FALSE);
		if (!isStock) {
			return true;
		}
		// 库存安全的需求
		logger.warn(String.format("mrprunner-safeInvs-collect row: %s", requireData));
		if (requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) != null) {
			return ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		Object org = requireData.getValue(RequireField.SUPPLYORGUNIT.getName());
		if (org == null) {
			org = requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
		}
		String type = String.valueOf(requireData.getValue(RequireField.SAFEINVTYPE.getName()));
		if ("A".equals(type)) {
			return true;
		}
		String key = String.valueOf(org);
		SafeInvStatistics safe = new SafeInvStatistics();
		safe.setRequireData(requireData);
		// DATE must be a non-null Long holding milliseconds, or this cast fails.
		safe.setStart(new Date((Long) requireData.getValue(DefaultField.RequireField.DATE.getName())));
		Object end = requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
		// Without an invalid date, the safe-stock window runs to the plan date.
		if (end == null) {
			safe.setEnd(ctx.getPlanDate());
		} else {
			safe.setEnd(new Date((Long) end));
		}
		safeInvs.put(key, safe);
		return false;
	}

	/**
	 * A requirement the plugin flags as an exception gets exps[0] appended to its exception number
	 * and exps[1] to its message, and is recorded as EQUAL with no supplies and no matching. A
	 * null match type from singleModifyOccupy records nothing.
	 */
	@Override
	protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
		List<RowData> occupyData = new ArrayList<RowData>();
		String[] exps = new String[2];
		if (isExceptionRequire(requireData, exps)) {
			String exp = MRPUtil
					.appendExceptionMsg(requireData.getValue(RequireField.EXCEPTIONMESSAGE.getName()), exps[1]);
			requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), exp);
			String num = MRPUtil.appendExceptionNumber(
					requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), exps[0]);
			requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			detailTbl.addMapping(requireData, occupyData, MatchType.EQUAL);
			return;
		}

		MatchType matchType =
				singleModifyOccupy(isCenterWarehouseCycle, requireData, ctx, occupyData);
		String requireProductOrgUnitID =
				String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		if (matchType != null) {
			if (isCenterTrans(ctx, requireProductOrgUnitID)) {
				if (matchType == MatchType.LESS) {
					// Under an on-way-transfer org, a shortfall in the first pass is held back so
					// the center-warehouse pass can try again; a shortfall in that second pass is
					// recorded.
					if (!isCenterWarehouseCycle) {// 只有第一次匹配才加入
						unFullRequires.add(requireData);
					} else {
						this.addMapping(detailTbl, requireData, occupyData, matchType);
					}
				} else {
					this.addMapping(detailTbl, requireData, occupyData, matchType);
				}
			} else {
				this.addMapping(detailTbl, requireData, occupyData, matchType);
			}
		}
	}

	/***
	 * 是否为异常需求
	 * @param requireData
	 * @param exps
	 * @return
	 */
	protected boolean isExceptionRequire(RequireRowData requireData, String[] exps) {
		// Without a plugin no requirement counts as an exception. The plugin fills exps with the
		// number at index 0 and the message at index 1.
		IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
		if (imrpCalcNetDemandPlugin != null) {
			return imrpCalcNetDemandPlugin.isExceptionRequire(ctx.getMrpSdkEnv(), requireData, exps);
		}
		return false;
	}

	/***
	 * 同周期占用
	 * @param requireData
	 * @param ctx
	 * @return
	 */
	public List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
		// Returns the supply row indexes this requirement occupies within its own period;
		// samePeriodOccupyRecord writes them to the details and locks them.
		return DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
	}

	/**
	 * 修改占用数据
	 * 
	 * @param isCenterWarehouseCycle 是否为中心工厂二次匹配
	 * @param requireData
	 * @param occupyData 保存占用数据
	 * @return 平衡结果，无需记录时为null
	 */
	public MatchType singleModifyOccupy(boolean isCenterWarehouseCycle, RequireRowData requireData,
			IMRPEnvProvider ctx, List<RowData> occupyData) {
		// Tolerance and adjust windows come from the requirement's AdjustParameter and are read
		// before the plugin hook runs.
		int planOutLook = ctx.getPlanOutLook();
		MRPWorkCalendarManager wcm = ctx.dateManager();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		AdjustParameter adjustParameter = DataBalanceUtil.getAdjustParameter(ctx, requireData);
		int advanceAdjust = adjustParameter.getAdvanceAdjust();
		int delayAdjust = adjustParameter.getDelayAdjust();
		int tolerOfDelay = adjustParameter.getTolerOfDelay();
		int tolerOfForward = adjustParameter.getTolerOfForward();

		// The plugin hook runs before the quantity is read, so any change it makes to the
		// requirement affects this match.
		beforeSingleModifyOccupy(requireData, ctx);
		// A shortfall left by an earlier pass, stored through setNewQrequireQty, takes precedence
		// over QTY, so later passes look only for the rest. For example, QTY 100 with 60 covered
		// earlier gives 40.
		BigDecimal rQty = requireData.getNewQrequireQty();
		if (rQty == null) {
			rQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
		}
		// A null return means modifyOccupyRecord records nothing for this row.
		if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
			return null;
		}
		if (requireData.isBalanced()) {
			return null;
		}

		Date requireDate =
				new Date((long) requireData.getValue(DefaultField.RequireField.DATE.getName()));
		String requireProductOrgUnitID =
				String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		String requireOrgUnitID =
				String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel rOcm = wcm.get(requireProductOrgUnitID, requireOrgUnitID);
		// The horizon is the plan-date period plus the outlook. For example, plan period 10 with
		// outlook 30 gives 40, so a requirement in period 45 returns LESS with its existing
		// occupations.
		int periodAdjust =
				wcm.getPlanDatePeriod(requireProductOrgUnitID, requireOrgUnitID) + planOutLook;
		int requirePeriod = rOcm.getWorkDaySeq(requireDate);
		if (requirePeriod > periodAdjust) {// 超出计算范围的需求按欠料处理
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
			return MatchType.LESS;
		}
		String json = (String) requireData
				.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
		ReplaceStruct replaceStruct = json == null ? null
				: SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
		// In replace balance, the center flag follows whether this requirement's supply org is
		// on-way-transfer, instead of following the pass.
		if (isReplaceBalance) {
			isCenterWarehouseCycle = isCenterTrans(ctx, requireProductOrgUnitID);
		}
		List<Integer> supplys = findSupplys(isCenterWarehouseCycle, requireData, ctx);
		Boolean isProSubstitute = ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__") == null ? Boolean.FALSE
				: (Boolean) ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__");
		boolean isReplaceRequire = ctx.isReplace() && replaceStruct != null;
		kd.mmc.mrp.integrate.entity.PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isReserve = planModel.isReserve();
		Long reqBillId = MRPUtil.convert(
				requireData.getValue(DefaultField.RequireField.BILLID.getName()), Long.valueOf(0));
		Long reqBillEntryId = MRPUtil.convert(
				requireData.getValue(RequireField.BILLENTRYID.getName()), Long.valueOf(0));
		// The reservation key is "billId-entryId", with the entry falling back to the bill id when
		// it is 0. For example, bill 5 with no entry gives "5-5". Reserve applies only if the plan
		// model enables it and the supply table maps that key.
		if (reqBillEntryId == 0) {
			reqBillEntryId = reqBillId;
		}
		Integer row = ctx.supplyDatas().getR2Row().get(reqBillId.toString() + '-' + reqBillEntryId);
		isReserve = isReserve && row != null;
		boolean is_inv_water_level = MRPUtil.convert(
				requireData.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
		boolean isNewInvRequire = InvPlanUtil.isNewInvRequire(ctx, requireData);
		String batchpolicy =
				requireData.getString(DefaultField.RequireField.BATCHPOLICY.getName());
		// Cycle batching needs batch policy "C", a row that is not a water-level row, and a new
		// inventory requirement; such rows are handed to batchCycleMergeStruct at the end.
		boolean isCycleBatch = "C".equals(batchpolicy) && !is_inv_water_level && isNewInvRequire;
		// With no candidates, a requirement that is not a replace, reserve or new-inventory row
		// returns LESS at once.
		if (supplys.isEmpty() && !isReplaceRequire && !isReserve && !isNewInvRequire) {
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
			return MatchType.LESS;
		}

		/**
		 * 取计划策略
		 */
		Object strategy = requireData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
		if (strategy == null) {
			strategy =
					requireData.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
		}
		Boolean isFastEnable =
				(Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
		// Fast supply search mode skips both the priority sort and the substitute filtering.
		if (!isFastEnable) {
			if(!isProSubstitute){
				supplys = ctx.sortByPriority(supplyTbl, requireProductOrgUnitID, supplys,
						strategy == null ? null : String.valueOf(strategy), isCenterWarehouseCycle);
			}else{
				// 产品替代时过滤不匹配的库存供应
				ResDataModelCollection resDataModelCollection = ctx.getService(ResDataModelCollection.class);
				// In substitute passes, storage supplies that fail isStorageSupplyMatch against
				// the org's priority struct are removed, and non-storage supplies are kept.
				Iterator<Integer> ites = supplys.listIterator();
				while (ites.hasNext()) {
					int next = ites.next();
					RowData supplyData = supplyTbl.fetchRow(next);
					SupplyStruct struct = planModel.getPriorityRelations().get(requireProductOrgUnitID);
					// 是否为库存类型供应
					Boolean isStorageSupply = MRPUtil
							.convert(supplyData.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
					if (isStorageSupply) {// 不匹配的库存供应排除
						InvRealBalanceStruct invacc = new InvRealBalanceStruct(ctx, supplyTbl.getColIdx(),
								supplyData.getValues());
						if (!resDataModelCollection.isStorageSupplyMatch(supplyTbl, struct, invacc,
								supplyData.getValues(), isCenterWarehouseCycle, planModel, next, new ArrayList<>())) {
							ites.remove();
						}
					}
				}
			}
		}
		// In RECEIVE_ADJUST mode, supplies are sorted and reserved ones moved back. Then, unless
		// this is replace balance, only supplies at currentPriotiry stay, plus reserved supplies
		// and those with no priority. For example, at priority 2 a level-1 supply is removed.
		if ("RECEIVE_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			if (!isFastEnable && !isProSubstitute) {
				supplys.sort(new SupplySortComparator(ctx));
			}
			supplys = supplyTbl.sortSupplyByReserve(ctx, supplys, requireData);// 预留后移
			if (!isReplaceBalance) {
				Iterator<Integer> iter = supplys.iterator();
				while (iter.hasNext()) {
					Integer rowIdx = iter.next();
					Integer priority =
							(Integer) supplyTbl.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), rowIdx);
					if (priority == null) {
						logger.warn(String.format("mrprunner-emtpy-priority-supply-data: %s",
								supplyTbl.fetchRow(rowIdx)));
					}
					// 预留的数据，不排除
					Boolean isReserveSup = MRPUtil
							.convert(supplyTbl.getValue(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), rowIdx), Boolean.FALSE);
					if (isReserveSup != null && isReserveSup) {
						continue;
					}
					if (priority != null && priority != currentPriotiry) {
						iter.remove();
					}
				}
			}
		}
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) && ctx.isReplace()) {
			logger.warn(String.format("ctxid: %s, mrprunner-replaceUtil-replaceOp, replaceStruct: %s",
					ctx.getMRPContextId(), replaceStruct));
		}
		// During substitute passes the replacement ordering is not applied.
		if (isReplaceRequire && !isProSubstitute) {// 替代品迭代的时候，先不按替代品处理
			supplys = ReplaceUtil.sortByReplace(supplyTbl, supplys, replaceStruct);// 替代品排序
		}
		supplys = sortSupplyByRequire(ctx, supplys, requireData);// 按不同需求类型供应排序
		List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);// 筛选可用的供给单据排序
		// isSurplus starts false here, because non-positive quantities already returned. The map
		// keeps each supply's leftover in walk order for the inventory-level and batch steps.
		BigDecimal sumSQty = BigDecimal.ZERO;// 已满足需求的总供给数量
		boolean isSurplus = rQty.compareTo(BigDecimal.ZERO) <= 0;
		Map<Integer, BigDecimal> supplyIdx2remainQty = new LinkedHashMap<>(2);
		for (int idx = 0; idx < supplyDatas.size(); idx++) {
			RowData supply = supplyDatas.get(idx);
			int supplyIdx = supply.getRowIdx();
			// Temporary safe-stock supplies, supplies carrying an exception and supplies already
			// occupied are skipped.
			if ("tmp_safe_inv".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()))
					|| supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {// 临时需求不做供需匹配
				continue;
			}
			boolean isOccupy = MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE);
			if (isOccupy) {
				continue;
			}
			String supplyProductOrgUnitID =
					String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
			String requireOrgID =
					String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
			HashSet<String> reqOrgs = ctx.getRequirorgs();// 可用的生产组织
			// When neither org is among the available orgs, the requirement's supply org picks the
			// working calendar.
			if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireOrgID)) {// 需求生产组织和供应生产组织都不在可用组织，则使用需求的供应组织
				supplyProductOrgUnitID = String
						.valueOf(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
			}
			OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireOrgID);
			// A supply must fall in [period - delayAdjust, period + advanceAdjust]. For example,
			// period 20 with advance 3 and delay 2 accepts periods 18 to 23.
			int period = sOcm.getWorkDaySeq(requireDate);
			int advancePeriodAdjust = period + advanceAdjust;// 提前日期调整
			int delayPeriodAdjust = period - delayAdjust;// 延后日期调整
			requirePeriod = sOcm.getWorkDaySeq(requireDate);
			Date supplyDate =
					new Date((long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
			int supplyPeriod;
			// A storage supply with a deal time dt is rounded up to n days. Its period is taken n
			// working days from today, and its DATE is rewritten to today's normalized date plus n
			// days. For example, dt 1.2 gives n = 2. If that period is before the requirement's,
			// the supply is treated as available in the requirement's period.
			if (MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Integer.valueOf(0)) != 0) {// 库存类供应按当前时间计算期间
				supplyPeriod = requirePeriod;
				BigDecimal dt = MRPUtil
						.toBigDecimal(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
				if (dt != null) {
					int n = dt.setScale(0, BigDecimal.ROUND_CEILING).intValue();
					supplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
					supply.update(DefaultField.SupplyField.DATE.getName(),
							MRPUtil.normalize(new Date()).getTime() + n * 1000L * 60 * 60 * 24);
					if (requirePeriod < supplyPeriod) {// 供应期间晚于需求期间则跳过
						String mid = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
						logger.warn(String.format(
								"ctxid: %s, mrprunner-adjust-requirePeriod<supplyPeriod-continue mid: %s, requirePeriod: %s, supplyPeriod: %s, dt: %s",
								ctx.getMRPContextId(), mid, requirePeriod, supplyPeriod, dt));
						continue;
					}
					supplyPeriod = requirePeriod;
				}
			} else {
				supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
			}
			if (supplyPeriod > advancePeriodAdjust || supplyPeriod < delayPeriodAdjust) {// 超出期间调整范围的供给跳过
				continue;
			}
			// With no suggestion table, the supply cannot be paired and is skipped.
			AdjustSuggestTable suggestTable = DataBalanceUtil.getAdjustSuggestTable(ctx, requireData,
					supply, requirePeriod, supplyPeriod, tolerOfDelay, tolerOfForward, rOcm);
			if (suggestTable == null) {
				continue;
			}
			// 判断供应数据是否行匹配
			if (!this.isMatchSupply(ctx, requireData, supply)) {
				continue;
			}
			BigDecimal sQty =
					MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName()));
			// balance compares the requirement with the running total. For example, with rQty 100
			// and supplies 60 then 50, the first gives balance > 0 and is occupied, and the second
			// makes 110, so balance < 0 with 10 unused.
			sumSQty = sumSQty.add(sQty);
			int balance = rQty.compareTo(sumSQty);
			boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
			// A newly created supply bill is reduced only by the part actually needed. When the
			// total overshoots, that part is rQty - sumSQty + sQty (100 - 110 + 50 = 40);
			// otherwise it is the whole sQty. Its suggestion is set to no adjustment.
			if (isPoSup) {// 新建供应单据扣减剩余数量，不调整
				deductRemainPoQty(
						balance < 0 ? rQty.subtract(sumSQty).add(sQty) : sQty,
						supply);
				suggestTable.setAdjust(false);
				suggestTable.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
				suggestTable.setAdjustPlanDate(null);
			}
			// Replace requirements never take this branch; they keep gathering every supply, and
			// ReplaceUtil.replaceOp resolves them below.
			if (balance <= 0 && !isReplaceRequire) {// 供给满足需求(替代品需求除外)
				if (balance == 0) {// 供应刚好等于需求数量
					if (!is_inv_water_level) {// 如果是库存/安全库存类型的建议，不调建议
						DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
					}
					requireData.getOccupys().add(supplyIdx);
				} else {// 存在过剩的情况
					// Once the requirement is met, later supplies reached by new-inventory
					// requirements are stored whole as leftovers, and water-level rows also occupy
					// them.
					if (isSurplus) {// 已经平衡的供给则不在处理
						supplyIdx2remainQty.put(supplyIdx, sQty);
						if (is_inv_water_level) {
							requireData.getOccupys().add(supplyIdx);
						}
						continue;
					}
					BigDecimal unUsedQty = sumSQty.subtract(rQty);
					int idx2 = -1;
					if (!is_inv_water_level) {// 如果是库存类型，不生成过剩建议。
						// surplusDataBalance may split the supply; a non-negative index points to
						// the new row, which is occupied in place of the original.
						idx2 = DataBalanceUtil.surplusDataBalance(ctx, supply, suggestTable, supplyTbl,
								unUsedQty);
					}
					// 处理过剩的供需，是否重新生成的匹配行
					if (idx2 >= 0) {
						requireData.getOccupys().add(idx2);
					} else {
						requireData.getOccupys().add(supplyIdx);
					}
					// 调整余数
					supplyIdx2remainQty.put(supplyIdx, unUsedQty);
				}
				isSurplus = true;
				// New-inventory requirements keep walking to collect leftovers for
				// invLevelRequireBalance.
				if (!isNewInvRequire) {
					break;// 需求满足则跳出循环
				}
			} else {// 供给不足往后走
				if (!is_inv_water_level) {// 如果是库存/安全库存类型的建议，不调建议
					DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
				}
				requireData.getOccupys().add(supplyIdx);
			}
		}
		// Inventory-level balancing may mark a short requirement as met after planning orders for
		// it.
		if (isNewInvRequire && !isCycleBatch) {
			isSurplus = invLevelRequireBalance(ctx, requireData, supplyIdx2remainQty, rQty,
					sumSQty);
		}
		/**
		 * 计算完库存驱动后才判断计算完成与否
		 */
		MatchType matchType = null;
		// Replace results are recorded here row by row, and matchType stays null so the caller
		// records nothing more.
		if (isReplaceRequire) {// 替代品处理
			List<RequireRowData> result =
					ReplaceUtil.replaceOp(unFullRequires, supplyTbl, requireData, ctx);
			for (RequireRowData newData : result) {
				addMapping(ctx.calcBalanceDetails(), newData,
						supplyTbl.fetchRow(newData.getOccupys(), true),
						newData.isBalanced() ? MatchType.EQUAL : MatchType.LESS);
			}
		} else {
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
			if (!isSurplus) {
				// The shortfall is stored so that later priorities and passes continue from it.
				requireData.setNewQrequireQty(rQty.subtract(sumSQty));
				matchType = MatchType.LESS;
			} else {
				matchType = MatchType.EQUAL;
			}
			// Water-level rows record per-key occupied quantities in supplyOccupyQty instead of
			// locking, and always return null.
			if (is_inv_water_level) {// 库存水位需求记录供应占用数量，不锁定供应
				PlanTypeCalc planTypeCalc = getPlanTypeCalc(requireData, ctx);
				if (planTypeCalc != null) {
					BatchCalcService batchCalcService = getBatchCalcService(requireData);
					BigDecimal remainQty =
							planTypeCalc.getRemainSupplyOccupyQty(batchCalcService, requireData);
					String key = InvPlanUtil.getEmptyRequireKey(requireData,
							planModel.isEnablePlanScope());
					Map<String, BigDecimal> supply2Qty = new HashMap<>(supplyIdx2remainQty.size());
					for (Integer i : requireData.getOccupys()) {
						RowData supply = supplyTbl.fetchRow(i);
						boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
						if (isPoSup) {// 新建供应单据不计入占用
							continue;
						}
						BigDecimal vQty = MRPUtil.convert(
								supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), i),
								BigDecimal.ZERO);
						// Occupation stops once the remaining quantity reaches zero or less.
						remainQty = invPlanOccupySupply(remainQty, vQty, i, supply2Qty, key);
						if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
					}
					supplyOccupyQty.put(key, supply2Qty);
					return null;
				}
				return null;
			} else {
				// Locking ties the occupied rows to this requirement's row index.
				supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
			}
		}
		// A cycle-batch row stores its balanced state and hands its material plan id (0 when
		// missing) and leftovers to batchCycleMergeStruct, then returns null.
		if (isCycleBatch) {
			requireData.setBalanced(MatchType.EQUAL == matchType);
			batchCycleMergeStruct.addRequireByMpId(ctx,
					MRPUtil.convert(requireData.getValue(
							DefaultField.RequireField.__MATERIALPLAN__.getName()), Long.valueOf(0)),
					requireData, supplyIdx2remainQty);
			return null;
		} else {
			return matchType;
		}
	}

	/**
	 * isSurplus starts as rQty <= sumSQty. remainQty is the whole supply for water-level rows and
	 * the excess otherwise, which can be negative; for example, rQty 100 with sum 80 gives -20. A
	 * plan order is made when invQty > 0, or when it is 0 and the remainder is not enough; the
	 * requirement then counts as met.
	 */
	private boolean invLevelRequireBalance(IMRPEnvProvider ctx,
			RequireRowData requireData, Map<Integer, BigDecimal> supplyIdx2remainQty,
			BigDecimal rQty, BigDecimal sumSQty) {
		PlanTypeCalc planTypeCalc = getPlanTypeCalc(requireData, ctx);
		boolean isSurplus = rQty.compareTo(sumSQty) <= 0;
		
		if (planTypeCalc != null) {
			boolean is_inv_water_level = MRPUtil.convert(
					requireData.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
			kd.mmc.mrp.mservice.batchpolicy.BatchCalcService batchCalcService = getBatchCalcService(requireData);
			if (!is_inv_water_level) {
				// Non-water-level rows first spread the per-supply leftovers through the plan-type
				// occupation.
				invPlanRequireOccupySupply(planTypeCalc, batchCalcService, requireData,
						supplyIdx2remainQty);
			}
			// 是否需要计划订单
			BigDecimal remainQty =
					is_inv_water_level ? sumSQty : sumSQty.subtract(rQty);
			BigDecimal invQty = planTypeCalc.getPlanOrderQty(is_inv_water_level ? BigDecimal.ZERO : rQty,
					sumSQty);
			if (invQty != null && (invQty.compareTo(BigDecimal.ZERO) > 0
					|| (invQty.compareTo(BigDecimal.ZERO) == 0
							&& !planTypeCalc.isEnough(remainQty)))) {
				InvPlanBalanceParam invPlanBalanceParam =
						new InvPlanBalanceParam(batchCalcService, planTypeCalc, new ArrayList<>(1));
				invPlanBalanceParam.setSurplus(isSurplus);
				invPlanBalanceParam.setSumSQty(sumSQty);
				invPlanBalanceParam.setRemainQty(remainQty);
				invPlanBalanceParam.setOrigRequireNotOccupy(is_inv_water_level);
				// The net-requirement date falls back to the current time when DATE is missing.
				invPlanBalanceParam.setDateTime(MRPUtil.getNetRequireDateTimeByCalendar(ctx,
						(long) MRPUtil.convert(
								requireData.getValue(DefaultField.RequireField.DATE.getName()),
								System.currentTimeMillis()),
						requireData));
				invLevelRequireQuotaAndBatchCalc(requireData, invQty, rQty,
						invPlanBalanceParam);
				isSurplus = true;
			}
		}
		
		return isSurplus;
	}
	
	/**
	 * Lets a plugin change the requirement before singleModifyOccupy reads its quantity; without a
	 * plugin it does nothing.
	 */
	protected void beforeSingleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
		IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
		if (imrpCalcNetDemandPlugin != null) {
			imrpCalcNetDemandPlugin.beforeSingleModifyOccupy(ctx.getMrpSdkEnv(), requireData);
		}
	}
	
	/**
	 * 供应数据是否可匹配供应
	 * @param ctx
	 * @param requireData
	 * @param supply
	 * @return
	 */
	protected boolean isMatchSupply(IMRPEnvProvider ctx, RequireRowData requireData,
			RowData supply) {
		// Without a plugin every supply that passes the period and suggestion checks can match.
		IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
		if (imrpCalcNetDemandPlugin != null) {
			return imrpCalcNetDemandPlugin.isMatchSupply(ctx.getMrpSdkEnv(), requireData, supply);
		}
		return true;
	}
	
	/**
	 * 供应匹配排序
	 * @param ctx
	 * @param supplys
	 * @param requireData
	 * @return
	 */
	protected List<Integer> sortSupplyByRequire(IMRPEnvProvider ctx, List<Integer> supplys,
			RequireRowData requireData) {
		// Without a plugin the order is returned unchanged.
		IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
		if (imrpCalcNetDemandPlugin != null) {
			return imrpCalcNetDemandPlugin.sortSupplyByRequire(ctx.getMrpSdkEnv(),
					ctx.supplyDatas(), supplys, requireData);
		}
		return supplys;
	}

	/**
	 * Null-value matching applies only when the requirement model allows it and the current pass
	 * turned it on.
	 */
	protected List<Integer> findSupplys(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx) {
		kd.mmc.mrp.integrate.entity.RequireDataModel requireDataModel = ctx.getService(kd.mmc.mrp.integrate.entity.RequireDataModel.class);
		boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
		return DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, havNullValueMatch && isNullValueMatch);
	}
	
	/**
	 * True when the plan model treats the given org as an on-way transfer org; that decides
	 * whether shortfalls are deferred to the second pass.
	 */
	private boolean isCenterTrans(IMRPEnvProvider ctx, String requireOrgId) {
		kd.mmc.mrp.integrate.entity.PlanModel planModel = ctx.getService(PlanModel.class);
		return planModel.isOnWayTransfer(requireOrgId);
	}
}
