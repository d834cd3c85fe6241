package kd.mmc.mrp.model.table.res;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The requirement rows of a balance. Locked rows were handled by an earlier pass and stay as they are.
 */
public class RequirementDataTable extends AbstractDataTable<RequireRowData> {
    /**
     * Locks are row indexes, not rows. clear drops them together with the rows, so an index reused
     * by a new row starts unlocked.
     */
    private final Set<Integer> locks = new HashSet<>();
    private final Map<String, Set<String>> bill2billEntrys = new HashMap<>();

    /** A table with the columns named, in their order. */
    public RequirementDataTable(IMRPEnvProvider ctx, HashSet<?> columns) {
        super(ctx, columns);
    }

    @Override
    protected RequireRowData wrap(Object[] values, int rowIdx) {
        return new RequireRowData(srcDatas, rowIdx, colIdx, values);
    }

    @Override
    public void clear() {
        super.clear();
        locks.clear();
    }

    /** Source bill id to the ids of its entries that are requirements of this run. */
    public Map<String, Set<String>> getBill2billEntrys() {
        return bill2billEntrys;
    }

    public void lockAll() {
        // Locks indexes 0 to size()-1 as they are now. Rows filled later are not locked.
        for (int i = 0; i < size(); i++) {
            locks.add(i);
        }
    }

    public void lock(int rowIdx) {
        locks.add(rowIdx);
    }

    public boolean isLock(int rowIdx) {
        return locks.contains(rowIdx);
    }

    public boolean noLock() {
        return locks.isEmpty();
    }

    /** Records that the row's value in the column's index is the value given: the index is built anew. */
    public void updateIndexValue(String field, int rowIdx, Object value) {
        clearIndex(field);
    }
}
