package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The order of supply rows, by their indexes in the context's supply table: that of SupplyDataSortComparator.
 */
public class SupplySortComparator implements Comparator<Integer> {
    /**
     * Holds no state, so one instance serves every comparison.
     */
    private static final SupplyDataSortComparator ORDER = new SupplyDataSortComparator();
    private final IMRPEnvProvider ctx;

    public SupplySortComparator(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public int compare(Integer a, Integer b) {
        // Both indexes must be rows of ctx's supply table; the order follows the rows' contents at
        // the moment of comparison.
        return ORDER.compare(ctx.supplyDatas().fetchRow(a), ctx.supplyDatas().fetchRow(b));
    }
}
