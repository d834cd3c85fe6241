package kd.mmc.mrp.model.table.utils;

import java.util.Comparator;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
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
            String bomId = String.valueOf(superBom != null ? superBom : row.getValue(BOMField.BOMID.getName()));
            ReplaceStruct group = groups.computeIfAbsent(MRPRuntimeConsts.getReplaceKey(bomId, String.valueOf(plan)), k -> new ReplaceStruct());
            ReplaceMaterialStruct material = new ReplaceMaterialStruct(MRPUtil.convert(row.getValue(BOMField.CHILDMATERIAL.getName()), 0L),
                    MRPUtil.convert(row.getValue(BOMField.REPLACEPRIORITY.getName()), 0));
            if (MRPUtil.convert(row.getValue(BOMField.ISREPLACEPLANMM.getName()), Boolean.FALSE)) {
                group.setMainReplaceM(material);
                group.setReplaceStra(row.getString(BOMField.REPLACESTRA.getName()));
                group.setReplaceMethod(row.getString(BOMField.REPLACEMETHOD.getName()));
            } else {
                group.getReplaceMs().add(material);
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
}
