package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * How a requirement uses the supplies that match it: first those of its own period, then those in the period
 * window of the plan, with the adjustments the supplies need to serve it.
 */
public class DataBalanceUtil {

    /**
     * Occupies the free matching supplies of the requirement's own period (on-hand stock counts as every period's)
     * until the requirement is covered; the requirement is then balanced, else its open quantity is recorded. A
     * supply larger than what is left is split, and the requirement occupies the part it uses.
     */
    public static List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        List<Integer> occupys = new ArrayList<>();
        BigDecimal rQty = openQty(requireData);
        // With nothing open, or the row already balanced, this returns an empty list and leaves
        // the row untouched.
        if (rQty.signum() <= 0 || requireData.isBalanced()) {
            return occupys;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        OrgBasedCalendarModel cal = calendar(ctx, requireData);
        // Periods are work-day sequence numbers in the calendar of the requirement's supply and
        // production orgs.
        int requirePeriod = cal.getWorkDaySeq(new Date(requireDate(requireData)));
        for (int idx : DataMatchUtils.findSupplysUtil(false, requireData, ctx)) {
            RowData supply = supplyTbl.fetchRow(idx);
            // Supplies with an exception number are skipped, as are supplies of any other period.
            // Stock always counts as the requirement's period.
            if (supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null || supplyPeriod(cal, supply, requirePeriod) != requirePeriod) {
                continue;
            }
            BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
            // Open 100: a supply of 60 is taken whole, leaving 40. A next supply of 70 is split: a
            // 40 part is filled as a new row and occupied, and the original keeps 30.
            if (sQty.compareTo(rQty) <= 0) {
                occupys.add(idx);
                rQty = rQty.subtract(sQty);
            } else {
                // split reduces the supply and returns the part with index -1. fill then gives the
                // part its index.
                occupys.add(supplyTbl.fill(supplyTbl.split(supply, rQty, ctx)));
                rQty = BigDecimal.ZERO;
            }
            if (rQty.signum() <= 0) {
                break;
            }
        }
        // Indexes are only added to the row's occupys; nothing is locked in the supply table here.
        requireData.getOccupys().addAll(occupys);
        if (rQty.signum() <= 0) {
            requireData.setBalanced(true);
        } else {
            // Short: the open quantity left is kept, and openQty reads it on the next pass.
            requireData.setNewQrequireQty(rQty);
        }
        return occupys;
    }

    /**
     * Occupies the free matching supplies in the requirement's period window until it is covered: EQUAL when it
     * is, LESS when it stays short (its open quantity is recorded); null when there is nothing to record. The
     * occupied supplies, as copies, go to occupyData, and are locked; the last one is split when only part of it
     * is needed. A requirement dated beyond the planning horizon is short.
     */
    public static MatchType singleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx, List<RowData> occupyData) {
        BigDecimal rQty = openQty(requireData);
        if (rQty.signum() <= 0 || requireData.isBalanced()) {
            // Null, not EQUAL, when nothing is open or the row is already balanced.
            return null;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        MRPWorkCalendarManager wcm = ctx.dateManager();
        String supplyOrg = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        String requireOrg = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel cal = wcm.get(supplyOrg, requireOrg);
        int requirePeriod = cal.getWorkDaySeq(new Date(requireDate(requireData)));
        // Beyond the plan date period plus the look-ahead, this returns LESS without occupying
        // anything new. occupyData gets copies of what the row already occupies, and nothing is
        // locked.
        if (requirePeriod > wcm.getPlanDatePeriod(supplyOrg, requireOrg) + ctx.getPlanOutLook()) {
            occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
            return MatchType.LESS;
        }
        AdjustParameter adjust = getAdjustParameter(ctx, requireData);
        // Water-level requirements occupy supplies without splitting or adjusting them and without
        // locking, and the method then returns null.
        boolean isWaterLevel = MRPUtil.convert(requireData.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
        BigDecimal sumSQty = BigDecimal.ZERO;
        boolean covered = false;
        for (int idx : DataMatchUtils.findSupplysUtil(false, requireData, ctx)) {
            RowData supply = supplyTbl.fetchRow(idx);
            if (supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
                continue;
            }
            int supplyPeriod = supplyPeriod(cal, supply, requirePeriod);
            // The window runs from delayAdjust periods before the requirement's period to
            // advanceAdjust periods after it, both ends included. Period 10 with advance 3 and
            // delay 2 takes supplies of periods 8 to 13.
            if (supplyPeriod > requirePeriod + adjust.getAdvanceAdjust() || supplyPeriod < requirePeriod - adjust.getDelayAdjust()) {
                continue;
            }
            AdjustSuggestTable suggest = getAdjustSuggestTable(ctx, requireData, supply, requirePeriod, supplyPeriod,
                    adjust.getTolerOfDelay(), adjust.getTolerOfForward(), cal);
            // A supply InvPlanUtil reports as newly created gets no adjustment.
            if (InvPlanUtil.isNewCreateSupplyBill(ctx, supply)) {
                suggest.setAdjust(false);
                suggest.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
                suggest.setAdjustPlanDate(null);
            }
            // The current supply is added before comparing, so balance tells whether this supply
            // closes the requirement.
            sumSQty = sumSQty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
            int balance = rQty.compareTo(sumSQty);
            if (balance < 0) {
                // Open 100 with a sum of 130 after this 50 supply means a surplus of 30: a used
                // part of 20 is split off and occupied, and the supply keeps 30. On -1 the whole
                // supply is occupied.
                int used = isWaterLevel ? -1 : surplusDataBalance(ctx, supply, suggest, supplyTbl, sumSQty.subtract(rQty));
                requireData.getOccupys().add(used >= 0 ? used : idx);
            } else {
                if (!isWaterLevel) {
                    lessOrEqualsDataBalance(ctx, supply, suggest);
                }
                requireData.getOccupys().add(idx);
            }
            // Covered at equal or over; the loop stops so that no further supply is occupied.
            if (balance <= 0) {
                covered = true;
                break;
            }
        }
        // Copies every supply the row occupies, including those occupied in earlier passes.
        occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
        if (isWaterLevel) {
            return null;
        }
        // Locks every occupied index, including ones locked before.
        supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
        if (covered) {
            return MatchType.EQUAL;
        }
        // Open 100 with 70 found leaves 30 open.
        requireData.setNewQrequireQty(rQty.subtract(sumSQty));
        return MatchType.LESS;
    }

    private static BigDecimal openQty(RequireRowData requireData) {
        // Once set, the open quantity takes over from QTY. clearRequireData resets it to null.
        BigDecimal rQty = requireData.getNewQrequireQty();
        return rQty != null ? rQty : MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
    }

    private static long requireDate(RowData requireData) {
        // The current time is passed as the converter's default.
        return MRPUtil.convert(requireData.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
    }

    private static OrgBasedCalendarModel calendar(IMRPEnvProvider ctx, RowData requireData) {
        return ctx.dateManager().get(String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName())),
                String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
    }

    /** The period a supply arrives in; on-hand stock is there in every period. */
    private static int supplyPeriod(OrgBasedCalendarModel cal, RowData supply, int requirePeriod) {
        if (MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
            return requirePeriod;
        }
        return cal.getWorkDaySeq(new Date(MRPUtil.convert(supply.getValue(SupplyField.DATE.getName()), 0L)));
    }

    /**
     * The plan's period window and tolerances ("advanceadjust", "delayadjust", "tolerofdelay",
     * "tolerofforward", in work days); by default every supply of the horizon may serve, adjusted to the
     * requirement's date.
     */
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData requireData) {
        PlanModel pm = ctx.getService(PlanModel.class);
        int horizon = ctx.getPlanOutLook();
        // The plan's values are read with the horizon as the default for the window and 0 for the
        // tolerances.
        return new AdjustParameter(MRPUtil.convert(pm.getPlanDataByParam("advanceadjust", horizon), 0),
                MRPUtil.convert(pm.getPlanDataByParam("delayadjust", horizon), 0),
                MRPUtil.convert(pm.getPlanDataByParam("tolerofdelay", 0), 0),
                MRPUtil.convert(pm.getPlanDataByParam("tolerofforward", 0), 0));
    }

    /**
     * The adjustment a supply needs to serve the requirement: brought forward to the requirement's date when it
     * arrives more than tolerOfForward periods after it, put off to it when it arrives more than tolerOfDelay
     * periods before it, else none.
     */
    public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply,
                                                           int requirePeriod, int supplyPeriod, int tolerOfDelay, int tolerOfForward,
                                                           OrgBasedCalendarModel rOcm) {
        // The suggested date is the requirement's date in the calendar rOcm.
        long date = rOcm.getDate(new Date(requireDate(requireData)), true).getTimeInMillis();
        // With both tolerances at 1 and the requirement in period 10: a supply in period 13 is 3
        // later, giving ADVANCE. A supply in period 8 is 2 earlier, giving DELAY. Period 11 or 9
        // gives NONE.
        if (supplyPeriod - requirePeriod > tolerOfForward) {
            return new AdjustSuggestTable(BillAdjustStrategy.ADVANCE.getValue(), date);
        } else if (requirePeriod - supplyPeriod > tolerOfDelay) {
            return new AdjustSuggestTable(BillAdjustStrategy.DELAY.getValue(), date);
        }
        return new AdjustSuggestTable(BillAdjustStrategy.NONE.getValue(), null);
    }

    /** The requirement uses the whole supply: the supply takes the suggested adjustment. */
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest) {
        supply.update(SupplyField.__ADJUST_FLAG__.name(), suggest.getAdjustFlag());
        supply.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggest.isAdjust() ? suggest.getAdjustPlanDate() : null);
        // Zero adjust quantity: the whole supply is used. update throws for any of these columns
        // missing from the layout.
        supply.update(SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
    }

    /**
     * The requirement uses the supply but for the surplus: the used part becomes a new row, filled into the table
     * with the suggested adjustment, and the supply keeps the surplus. The new row's index, or -1 when there is
     * nothing to split.
     */
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest, SupplymentDataTable supplyTbl,
                                         BigDecimal surplusQty) {
        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
        // Returns -1 when there is no surplus or the surplus is the whole supply or more. A supply
        // of 50 with a surplus of 30 gives a used part of 20, and the supply keeps 30 without
        // adjustment.
        if (surplusQty.signum() <= 0 || surplusQty.compareTo(sQty) >= 0) {
            return -1;
        }
        RowData used = supplyTbl.split(supply, sQty.subtract(surplusQty), ctx);
        lessOrEqualsDataBalance(ctx, used, suggest);
        return supplyTbl.fill(used);
    }

    /** Whether the supply matches the requirement by the field mappings. */
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply, List<FieldMapping> r2s,
                                  boolean nullValueMatch, Map<Integer, Boolean> cache) {
        // The key is built from object identity, not values, so a copied row gets its own cache
        // entry.
        return cache.computeIfAbsent(31 * System.identityHashCode(requireData) + System.identityHashCode(supply),
                k -> DataMatchUtils.matches(r2s, requireData, supply, false, nullValueMatch, Collections.emptySet()));
    }

    /** Whether the supply arrives within the requirement's period window. */
    public static boolean isInPeriod(RequireRowData requireData, RowData supply, IMRPEnvProvider ctx) {
        OrgBasedCalendarModel cal = calendar(ctx, requireData);
        int requirePeriod = cal.getWorkDaySeq(new Date(requireDate(requireData)));
        int supplyPeriod = supplyPeriod(cal, supply, requirePeriod);
        AdjustParameter adjust = getAdjustParameter(ctx, requireData);
        return supplyPeriod <= requirePeriod + adjust.getAdvanceAdjust() && supplyPeriod >= requirePeriod - adjust.getDelayAdjust();
    }

    /** Fills the dependent requirement of the BOM entry into the requirement table; the table's row. */
    public static RequireRowData fillDependentRequire(RowData bomEntryRow, RequireRowData dependent, IMRPEnvProvider ctx) {
        // The BOM row is set on the row read back by index, not on the argument.
        RequireRowData row = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(dependent));
        row.setBomRow(bomEntryRow);
        return row;
    }

    /**
     * Clears what a dependent requirement took over from its parent but belongs to the parent alone: the plan info
     * of the parent's material, its yield, exceptions, dates and balance state.
     */
    public static void clearRequireData(RequireRowData dependent) {
        for (String column : MtPlanInfoModel.requireColumns()) {
            // MATERIALATTR is kept; every other plan info column is cleared.
            if (!RequireField.MATERIALATTR.getName().equals(column)) {
                dependent.update(column, null);
            }
        }
        for (RequireField field : new RequireField[]{RequireField.EXCEPTIONMESSAGE, RequireField.EXCEPTIONNUMBER, RequireField.__MATERIALPLAN__,
                RequireField.__START_DATE__, RequireField.__END_DATE__, RequireField.__ORDER_DATE__, RequireField.__SUPPLY_QTY__,
                RequireField.__IS_MERGE_, RequireField.__MERGE_REQQTY_, RequireField.__IS_INTERNAL_GROSS_DEMAND__,
                RequireField.SUPPLY_STRATEGY, RequireField.DEMAND_SUPPLY_STRATEGY, RequireField.__INVLEVEL_REQUIRE__,
                RequireField.__INVLEVEL_BILLNUMBER__, RequireField.__BATCHPOLICY_BILLNUMBER__, RequireField.__PO_ID__,
                RequireField.__INV_PO_QTY__, RequireField.__REPLACE_KEY__, RequireField.__REPLACE_STRUCT__, RequireField.ISSTOCK,
                RequireField.YIELD}) {
            // update throws for a name not in the layout, so each field listed must be a column of
            // the table.
            dependent.update(field.getName(), null);
        }
        // Reset so the dependent is balanced again from its QTY.
        dependent.setNewQrequireQty(null);
        dependent.setBalanced(false);
        dependent.getOccupys().clear();
    }

    /** The org whose plan scope a requirement falls in: its supply org, else its requiring org. */
    public static Long getPlanScopeRequireOrg(RequireRowData requireData) {
        Long org = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        // A supply org of 0 or below falls back to the production org.
        return org > 0 ? org : MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
    }

    /** The plan scope of the org's warehouse. */
    public static Long getPlanScopeByWareHouse(IMRPEnvProvider ctx, SupplyStruct ss, Long orgId, String materialId, boolean flag,
                                               String cacheKey, long planScope, Long warehouse, boolean useWarehouse) {
        return ctx.getService(CacheDatas.class).getPlanScope4orgAndWarehouse(orgId, useWarehouse ? warehouse : 0L);
    }

    /** The plan scope of the supply's warehouse in the supply org, memoized for the balance step. */
    @SuppressWarnings("unchecked")
    public static Long getSupplyPlanScope(IMRPEnvProvider ctx, SupplyStruct ss, Long supplyOrg, String materialId, boolean flag,
                                          String cacheKey, RowData supply) {
        String memoKey = DataBalanceUtil.class.getName() + ".getSupplyPlanScope";
        // The memo lives in the context's local params and lasts as long as they do.
        Map<String, Long> memo = (Map<String, Long>) ctx.getLocalParams(memoKey);
        if (memo == null) {
            memo = new HashMap<>();
            ctx.putLocalParam(memoKey, memo);
        }
        Long warehouse = MRPUtil.convert(supply.getValue(SupplyField.WAREHOUSE.getName()), 0L);
        // Keyed by supply org and warehouse, such as "100|5". materialId, flag and cacheKey are
        // not part of the key.
        return memo.computeIfAbsent(supplyOrg + "|" + warehouse,
                k -> getPlanScopeByWareHouse(ctx, ss, supplyOrg, materialId, flag, cacheKey, 0L, warehouse, true));
    }

    /** Whether the requirements of the org may use the stock: the stock's org is the org. */
    public static boolean isEnableStorageSupply(IMRPEnvProvider ctx, RowData supply, String requireOrgId, boolean flag) {
        // Compares as strings; a null requireOrgId throws.
        return requireOrgId.equals(String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName())));
    }

    /**
     * The quantity a plan order's detail shows for the requirement: the part of the order an inventory-level
     * requirement accounts for (__INV_PO_QTY__) when it is set, else the order's quantity, less the mapping's
     * virtual quantity.
     */
    public static BigDecimal getDetailQty(BigDecimal rQty, BigDecimal virtualQty, RequireRowData require) {
        // __INV_PO_QTY__ of 40 with a virtual quantity of 10 gives 30. With it unset, rQty 100 and
        // no virtual quantity give 100.
        BigDecimal qty = MRPUtil.convert(require.getValue(RequireField.__INV_PO_QTY__.getName()), rQty);
        return virtualQty == null ? qty : qty.subtract(virtualQty);
    }
}
