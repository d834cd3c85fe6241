package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Replacement of BOM materials by their substitutes: the replacement groups of the BOMs (entries sharing a replace
 * plan: the plan's main material and its substitutes) and the requirements of their materials.
 */
public class ReplaceUtil {

    /** Builds the BOM table's replacement groups, by replace key, from its entries that name a replace plan. */
    public static void initMainMaterialGroup(BOMStructDataTable bomTbl) {
        Map<String, ReplaceStruct> groups = bomTbl.getMainMaterialGroup();
        groups.clear();
        for (int i = 0; i < bomTbl.size(); i++) {
            RowData row = bomTbl.fetchRow(i);
            Object plan = row.getValue(BOMField.REPLACEPLAN.getName());
            if (plan == null || MRPUtil.convert(plan, 0L) <= 0) {
                continue;
            }
            Object superBom = row.getValue(BOMField.__SUPER_BOMID__.getName());
            // Entries with __SUPER_BOMID__ are grouped under it, not under their own BOMID.
            String bomId = String.valueOf(superBom != null ? superBom : row.getValue(BOMField.BOMID.getName()));
            ReplaceStruct group = groups.computeIfAbsent(MRPRuntimeConsts.getReplaceKey(bomId, String.valueOf(plan)), k -> new ReplaceStruct());
            ReplaceMaterialStruct material = new ReplaceMaterialStruct(MRPUtil.convert(row.getValue(BOMField.CHILDMATERIAL.getName()), 0L),
                    MRPUtil.convert(row.getValue(BOMField.REPLACEPRIORITY.getName()), 0));
            // The main-material entry also sets the strategy and method; a later main entry of the
            // same group overwrites them.
            if (MRPUtil.convert(row.getValue(BOMField.ISREPLACEPLANMM.getName()), Boolean.FALSE)) {
                group.setMainReplaceM(material);
                group.setReplaceStra(row.getString(BOMField.REPLACESTRA.getName()));
                group.setReplaceMethod(row.getString(BOMField.REPLACEMETHOD.getName()));
            } else {
                group.getReplaceMs().add(material);
                // Ascending priority, with a missing one counting as 0; the sort is stable, so
                // equal priorities keep row order.
                group.getReplaceMs().sort(Comparator.comparing(ReplaceMaterialStruct::getPriority));
            }
        }
    }

    /** Records the requirement as the requirement of its material in the group. */
    public static void initRequireData4Replace(ReplaceStruct replaceStruct, RequireRowData require) {
        ReplaceMaterialStruct material = materialOf(replaceStruct, require);
        if (material != null) {
            material.setRequireRowData(require);
        }
    }

    /** Records the requirement as a requirement of its material in the group, by its flex property. */
    public static void initRequireData4ReplaceByAuxProperty(IMRPEnvProvider ctx, ReplaceStruct replaceStruct, RequireRowData require) {
        ReplaceMaterialStruct material = materialOf(replaceStruct, require);
        if (material != null) {
            material.setRequireRowData(require);
            material.getRepMaterials().put(String.valueOf(require.getValue(RequireField.MATERIALFLEXPROPS.getName())), require);
        }
    }

    private static ReplaceMaterialStruct materialOf(ReplaceStruct replaceStruct, RequireRowData require) {
        Long mid = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        if (replaceStruct.getMainReplaceM() != null && mid.equals(replaceStruct.getMainReplaceM().getMaterial())) {
            return replaceStruct.getMainReplaceM();
        }
        for (ReplaceMaterialStruct m : replaceStruct.getReplaceMs()) {
            if (mid.equals(m.getMaterial())) {
                return m;
            }
        }
        return null;
    }

    /** The other materials of the requirement's replacement group (__REPLACE_STRUCT__); empty when it has none. */
    public static Set<String> getReplaceMaterialCol(RowData require) {
        Set<String> materials = new HashSet<>();
        String json = (String) require.getValue(RequireField.__REPLACE_STRUCT__.getName());
        if (json != null) {
            ReplaceStruct group = SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
            if (group.getMainReplaceM() != null) {
                materials.add(String.valueOf(group.getMainReplaceM().getMaterial()));
            }
            for (ReplaceMaterialStruct m : group.getReplaceMs()) {
                materials.add(String.valueOf(m.getMaterial()));
            }
            // Only the other materials are kept. With main 100 and substitutes 200 and 300, a
            // requirement of 200 gets {"100", "300"}, and a group of only its own material gives
            // an empty set. They are held as text to match how matches compares supply materials.
            materials.remove(String.valueOf(require.getValue(RequireField.MATERIAL.getName())));
        }
        return materials;
    }

    /** The supply rows in the order of the group: the main material's first, then the substitutes' by priority. */
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl, List<Integer> supplys, ReplaceStruct replaceStruct) {
        List<Long> order = new ArrayList<>();
        if (replaceStruct.getMainReplaceM() != null) {
            order.add(replaceStruct.getMainReplaceM().getMaterial());
        }
        for (ReplaceMaterialStruct m : replaceStruct.getReplaceMs()) {
            order.add(m.getMaterial());
        }
        List<Integer> sorted = new ArrayList<>(supplys);
        sorted.sort(Comparator.comparing(idx -> {
            // Materials outside the group go last. The sort is stable, so supplies of one material
            // keep their given order. For example, with group order 100, 200, 300, supplies of
            // 300, 999, 100 sort to 100, 300, 999.
            int pos = order.indexOf(MRPUtil.convert(supplyTbl.getValue(SupplyField.MATERIAL.getName(), idx), 0L));
            return pos < 0 ? order.size() : pos;
        }));
        return sorted;
    }

    /**
     * Splits a requirement of a replacement group by the materials of the supplies it occupies, taking of them, in
     * their order, only what it needs (a supply larger than what is left is split; those not needed stay free): a
     * balanced row of each material for what its supplies give (the requirement's own row for its own material),
     * and, for what no supply gives, a short row of the requirement's material, returned with the others and not
     * added to the requirements left short (unFullRequires), which would balance it again. The new rows are filled
     * into the requirement table, locked.
     */
    public static List<RequireRowData> replaceOp(List<RequireRowData> unFullRequires, SupplymentDataTable supplyTbl, RequireRowData require,
                                                 IMRPEnvProvider ctx) {
        // newQrequireQty, when set, is used in place of QTY.
        BigDecimal left = require.getNewQrequireQty() != null ? require.getNewQrequireQty()
                : MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        Object ownMaterial = require.getValue(RequireField.MATERIAL.getName());
        // Linked, so rows come out in the order their materials are first occupied.
        Map<Object, List<Integer>> byMaterial = new LinkedHashMap<>();
        BigDecimal need = left;
        for (Integer idx : require.getOccupys()) {
            if (need.signum() <= 0) {
                break;
            }
            BigDecimal sQty = MRPUtil.convert(supplyTbl.getValue(SupplyField.QTY.getName(), idx), BigDecimal.ZERO);
            if (sQty.compareTo(need) > 0) {
                // A supply larger than what is still needed is split, and idx then names the
                // split-off row filled into the table. Need then falls to 0; for example, need 30
                // from a supply of 50.
                idx = supplyTbl.fill(supplyTbl.split(supplyTbl.fetchRow(idx), need, ctx));
            }
            need = need.subtract(sQty.min(need));
            byMaterial.computeIfAbsent(supplyTbl.getValue(SupplyField.MATERIAL.getName(), idx), k -> new ArrayList<>()).add(idx);
        }
        List<RequireRowData> result = new ArrayList<>();
        boolean ownUsed = false;
        for (Map.Entry<Object, List<Integer>> e : byMaterial.entrySet()) {
            BigDecimal qty = BigDecimal.ZERO;
            for (Integer idx : e.getValue()) {
                qty = qty.add(MRPUtil.convert(supplyTbl.getValue(SupplyField.QTY.getName(), idx), BigDecimal.ZERO));
            }
            // Capped at what is left, so the rows together never exceed the requirement's
            // quantity.
            qty = qty.min(left);
            // Material keys are raw values, so they are compared to the own material as text.
            boolean own = String.valueOf(ownMaterial).equals(String.valueOf(e.getKey()));
            RequireRowData row = own ? require : newRow(ctx, require, e.getKey());
            ownUsed |= own;
            row.update(RequireField.QTY.getName(), qty);
            row.getOccupys().clear();
            row.getOccupys().addAll(e.getValue());
            row.setBalanced(true);
            supplyTbl.lock(e.getValue(), row.getRowIdx());
            left = left.subtract(qty);
            result.add(row);
        }
        if (left.signum() > 0) {
            // What no supply gives stays short on the requirement's material: on the requirement's
            // own row if no own-material supply used it, else on a new row. For example, if 100 is
            // needed and a substitute's supplies give 70, the result is a balanced substitute row
            // of 70 and the requirement's row short 30.
            RequireRowData rest = ownUsed ? newRow(ctx, require, ownMaterial) : require;
            rest.update(RequireField.QTY.getName(), left);
            rest.getOccupys().clear();
            rest.setBalanced(false);
            result.add(rest);
        }
        return result;
    }

    private static RequireRowData newRow(IMRPEnvProvider ctx, RequireRowData require, Object material) {
        RequireRowData row = require.clone();
        row.update(RequireField.MATERIAL.getName(), material);
        // Cleared so the copy's quantity is read from QTY, not from the original's newQrequireQty.
        row.setNewQrequireQty(null);
        // Re-fetched after fill so that getRowIdx is the row's real index, which locking its
        // supplies needs.
        row = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(row));
        ctx.requireDatas().lock(row.getRowIdx());
        return row;
    }
}
