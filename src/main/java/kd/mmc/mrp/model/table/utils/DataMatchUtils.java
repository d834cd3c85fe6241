package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.id.ID;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Finds the supplies that can serve a requirement, and a requirement's BOM and the BOM's children.
 */
public class DataMatchUtils {

    /**
     * The free supplies that match the requirement, in the order they are used: those reserved for it first, those
     * reserved for others last, else on-hand stock, then by date.
     */
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx) {
        return findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, false);
    }

    /**
     * The free supplies that match the requirement by the run's requirement-to-supply fields, those reserved for it
     * first and those reserved for others last, else on-hand stock first, then by date; a supply that strong
     * reservations of other requirements take whole is not free. In the center-warehouse pass a supply of any org
     * matches; with null-value matching a supply field left empty matches any requirement value. In a replacement
     * run a requirement of a main material matches its substitutes' supplies too, which come after its own, by
     * replace priority.
     */
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx, boolean nullValueMatch) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        List<Integer> found = new ArrayList<>();
        Set<String> replaces = ctx.isReplace() ? ReplaceUtil.getReplaceMaterialCol(requireData) : Collections.emptySet();
        for (int i = 0; i < supplyTbl.size(); i++) {
            RowData supply = supplyTbl.fetchRow(i);
            // A supply that is occupied, has zero or negative quantity, or is reserved for another
            // requirement is never a candidate.
            if (MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)
                    || MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO).signum() <= 0
                    || supplyTbl.isReservedForOthers(supply, requireData)) {
                continue;
            }
            if (matches(ctx.r2s(), requireData, supply, isCenterWarehouseCycle, nullValueMatch, replaces)) {
                found.add(i);
            }
        }
        // On-hand stock comes first, since its negated flag false sorts before true; then the
        // earliest date, a missing date counting as 0. The sort is stable, so ties keep table
        // order.
        found.sort(Comparator.comparing((Integer i) -> !MRPUtil.convert(supplyTbl.getValue(SupplyField.ISSTORAGEDATA.getName(), i), Boolean.FALSE))
                .thenComparing(i -> MRPUtil.convert(supplyTbl.getValue(SupplyField.DATE.getName(), i), 0L)));
        // sortSupplyByReserve gives the final order. The replace struct is read only when replaces
        // is non-empty, which needs that column to be set.
        return supplyTbl.sortSupplyByReserve(ctx, replaces.isEmpty() ? found : ReplaceUtil.sortByReplace(supplyTbl, found,
                SerializableUtils.fromSerializedString((String) requireData.getValue(RequireField.__REPLACE_STRUCT__.getName()), ReplaceStruct.class)),
                requireData);
    }

    /** Whether each mapped supply field holds the requirement's value; a material of the replaces stands for the requirement's. */
    static boolean matches(List<FieldMapping> r2s, RowData requireData, RowData supply, boolean anyOrg, boolean nullValueMatch,
                           Set<String> replaces) {
        for (FieldMapping m : r2s) {
            if (anyOrg && SupplyField.SUPPLYORGUNIT.getName().equals(m.getSupplyField())) {
                continue;
            }
            Object s = supply.getValue(m.getSupplyField());
            // The replaces hold text, hence String.valueOf of the supply's material.
            if ((nullValueMatch && s == null) || (SupplyField.MATERIAL.getName().equals(m.getSupplyField()) && replaces.contains(String.valueOf(s)))) {
                continue;
            }
            // String.valueOf turns null into "null", so a field null on both sides matches even
            // without null-value matching. Values compare as text: a Long 5 and an Integer 5 are
            // both "5", but BigDecimal 5.0 and 5 differ.
            if (!String.valueOf(requireData.getValue(m.getRequireField())).equals(String.valueOf(s))) {
                return false;
            }
        }
        return true;
    }

    /** The row of the BOM of the requirement's material, or -1 when it has none. */
    public static int findBOM(IMRPEnvProvider ctx, StringBuilder keyBuffer, Map<String, Integer> bomCache, RowData requireData) {
        BOMStructDataTable bomTbl = ctx.bomDatas();
        // The caller's buffer is reused for the key, so it is cleared first; a null material gives
        // the key "null".
        keyBuffer.setLength(0);
        keyBuffer.append(requireData.getValue(RequireField.MATERIAL.getName()));
        String key = keyBuffer.toString();
        Integer cached = bomCache.get(key);
        // A cached row is used only while it lies inside the table's current size; otherwise the
        // BOM is searched again.
        if (cached != null && cached < bomTbl.size()) {
            return cached;
        }
        // The first accepted row of the material wins and is cached. When none is accepted nothing
        // is cached, so the next call searches again.
        for (int idx : bomTbl.getCol(BOMField.MATERIAL.getName()).get(key)) {
            if (bomTbl.accept(bomTbl.fetchRow(idx))) {
                bomCache.put(key, idx);
                return idx;
            }
        }
        return -1;
    }

    /** The rows of the BOM's children, in a list of the caller's own. */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> cache, String bomFID) {
        BOMStructDataTable bomTbl = ctx.bomDatas();
        // An empty list is cached too, so a BOM without children is not searched again.
        List<Integer> children = cache.computeIfAbsent(bomFID, k -> {
            List<Integer> rows = new ArrayList<>();
            for (int idx : bomTbl.getCol(BOMField.BOMID.getName()).get(k)) {
                RowData row = bomTbl.fetchRow(idx);
                if (row.getValue(BOMField.CHILDMATERIAL.getName()) != null && bomTbl.accept(row)) {
                    rows.add(idx);
                }
            }
            return rows;
        });
        // A copy, so the caller can change it without changing the cached list.
        return new ArrayList<>(children);
    }

    /** A new plan order of the requirement's quantity, as a supply row not yet filled. */
    public static RowData requireToSupply(IMRPEnvProvider ctx, RequireRowData requireData) {
        return requireToSupply(ctx, requireData, MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO));
    }

    /**
     * A new plan order of the quantity for the requirement, as a supply row not yet filled: the requirement's
     * material, org and date, a new id and plan order number.
     */
    public static RowData requireToSupply(IMRPEnvProvider ctx, RequireRowData requireData, BigDecimal qty) {
        long id = ID.genLongId();
        return requireToSupply(ctx, requireData, qty, id,
                MRPUtil.genPONum(ctx, String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()))));
    }

    /** The plan order of that id and number, or the part of it, that serves the requirement, as a supply row not yet filled. */
    public static RowData requireToSupply(IMRPEnvProvider ctx, RequireRowData requireData, BigDecimal qty, long id, String number) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Map<String, Integer> colIdx = supplyTbl.getColIdx();
        // Row index -1: the row is not in the supply table until the caller fills it.
        RowData supply = new RowData(null, colIdx, new Object[colIdx.size()], -1, ResType.SUPPLY);
        // The mapped fields are set first, so the fields set below win over any that the mapping
        // also covers.
        for (FieldMapping m : ctx.r2s()) {
            supply.update(m.getSupplyField(), requireData.getValue(m.getRequireField()));
        }
        supply.update(SupplyField.QTY.getName(), qty);
        supply.update(SupplyField.ORIGINQTY.getName(), qty);
        supply.update(SupplyField.DATE.getName(), requireData.getValue(RequireField.DATE.getName()));
        supply.update(SupplyField.BASEUNIT.getName(), requireData.getValue(RequireField.BASEUNIT.getName()));
        supply.update(SupplyField.MATERIALATTR.getName(), MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()), 0));
        // This entity with no model id is what InvPlanUtil.isNewCreateSupplyBill takes as an order
        // this run creates.
        supply.update(SupplyField.BILL_ENTITY.getName(), ctx.getService(RequireDataModel.class).getOutputType());
        supply.update(SupplyField.BILLNUMBER.getName(), number);
        supply.update(SupplyField.BILLID.getName(), id);
        supply.update(SupplyField.BILLENTRYID.getName(), id);
        supply.update(SupplyField.BILLENTRYSEQ.getName(), 1);
        // A plan order is not on-hand stock, so in findSupplysUtil it sorts after stock.
        supply.update(SupplyField.ISSTORAGEDATA.getName(), Boolean.FALSE);
        return supply;
    }

    /** The order of supply rows by their indexes in the context's supply table, as the balance sorts them. */
    public static class SupplySortComparator extends kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator {
        public SupplySortComparator(IMRPEnvProvider ctx) {
            super(ctx);
        }
    }
}
