/*
 * Wraps one composed comparator that is built once and shared by every instance.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The order requirements are served in: the highest priority first, then the earliest date.
 */
public class RequirePriorityComparator implements Comparator<RequireRowData> {
    /**
     * Priority is negated so that ascending order puts level 5 (-5) before level 2 (-2); a missing
     * priority counts as 0 and a missing date as 0, so undated rows come first among equal
     * priorities.
     */
    private static final Comparator<RequireRowData> ORDER = Comparator
            .comparing((RequireRowData r) -> -MRPUtil.convert(r.getValue(RequireField.__PRIORITY_LEVEL__.getName()), 0))
            .thenComparing(r -> MRPUtil.convert(r.getValue(RequireField.DATE.getName()), 0L));

    @Override
    public int compare(RequireRowData a, RequireRowData b) {
        return ORDER.compare(a, b);
    }
}
