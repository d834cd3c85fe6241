package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;

/**
 * Helpers of the complete-set calculation.
 */
public class CPSUtil {
    /** The exception of a requirement whose BOM is missing (the same as the dependent requirements'). */
    private static final String NO_BOM = "30";

    /** Tags the requirement: its BOM was not found. */
    public static void tagBOMNotFound(RequireRowData row) {
        // Both tags append to what the row holds already, so earlier messages and codes are kept.
        tag(row, ResManager.loadKDString("不存在制造BOM", "CPSUtil_0", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    /** Tags the requirement: its BOM has no entries. */
    public static void tagBOMEntrysNotFound(RequireRowData row) {
        tag(row, ResManager.loadKDString("制造BOM没有分录", "CPSUtil_1", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    private static void tag(RequireRowData row, String msg) {
        row.update(RequireField.EXCEPTIONMESSAGE.getName(), MRPUtil.appendExceptionMsg(row.getValue(RequireField.EXCEPTIONMESSAGE.getName()), msg));
        row.update(RequireField.EXCEPTIONNUMBER.getName(), MRPUtil.appendExceptionNumber(row.getValue(RequireField.EXCEPTIONNUMBER.getName()), NO_BOM));
    }

    /**
     * The replacement groups of the children, by replace plan: each a copy of the BOM's group that holds the
     * children's requirements as those of its materials. A substitute of a main material among the children counts
     * only as its substitute: it leaves the children, and its usage becomes the usage per unit of the main material.
     */
    public static Map<String, ReplaceStruct> getReplaceMap(IMRPEnvProvider ctx, List<RequireRowData> children) {
        Map<String, ReplaceStruct> groups = new HashMap<>();
        for (RequireRowData child : children) {
            Object plan = child.getValue(RequireField.REPLACEPLAN.getName());
            // Children without a replace plan (null, blank, zero or negative) take no part in
            // replacement.
            if (MRPUtil.convert(plan, 0L) <= 0) {
                continue;
            }
            String bomId = String.valueOf(child.getValue(RequireField.__PARENT_BOMID__.getName()));
            // The group is looked up by the child's parent BOM and its plan; when none is found
            // the child stays an ordinary child.
            ReplaceStruct group = ctx.bomDatas().getMainMaterialGroup().get(MRPRuntimeConsts.getReplaceKey(bomId, String.valueOf(plan)));
            if (group != null) {
                // Groups are keyed by plan alone, and the first child of a plan makes the clone
                // that the later children of that plan join; the requirements are attached to the
                // clone, not to the BOM's group.
                ReplaceUtil.initRequireData4Replace(groups.computeIfAbsent(String.valueOf(plan), k -> group.clone()), child);
            }
        }
        for (ReplaceStruct group : groups.values()) {
            RequireRowData main = group.getMainReplaceM() == null ? null : group.getMainReplaceM().getRequireRowData();
            for (ReplaceMaterialStruct m : group.getReplaceMs()) {
                RequireRowData sub = m.getRequireRowData();
                // Only a substitute still among the children is rescaled, so one met in two groups
                // is divided only once.
                if (main != null && sub != null && children.remove(sub)) {
                    // Example: substitute usage 4 and main usage 2 give 2 per unit of the main
                    // material; a missing main usage counts as 1.
                    sub.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(), MRPUtil.convert(sub.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO)
                            .divide(MRPUtil.convert(main.getValue(RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE), 10, RoundingMode.HALF_UP));
                }
            }
        }
        return groups;
    }

    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        return a.min(b);
    }
}
