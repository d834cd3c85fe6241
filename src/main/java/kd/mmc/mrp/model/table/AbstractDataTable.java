package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * A table of rows in one column layout: the rows' arrays in a grid, one row object per row, and column indexes
 * built on demand. fill appends a row and returns its index; the table's row object shares the filled row's values.
 */
public abstract class AbstractDataTable<R extends RowData> {
    protected final IMRPEnvProvider ctx;
    protected final MemoryGrid srcDatas = new MemoryGrid(16);
    /**
     * Column name to array position, in the order the columns were given to the constructor.
     */
    protected final Map<String, Integer> colIdx = new HashMap<>();
    protected final List<R> rows = new ArrayList<>();
    private final Map<String, ColumnDatas> indexes = new HashMap<>();
    private int indexedAt = -1;
    protected int llc;

    protected AbstractDataTable(IMRPEnvProvider ctx, Collection<?> columns) {
        this.ctx = ctx;
        for (Object col : columns) {
            // A repeated name is remapped to the current map size, so each name must appear once.
            // For example, a, b, a maps a to 2 and b to 1.
            colIdx.put(String.valueOf(col), colIdx.size());
        }
    }

    /** The table's row object for a filled array. */
    protected abstract R wrap(Object[] values, int rowIdx);

    public Integer size() {
        return rows.size();
    }

    /**
     * Only the grid and rows are emptied; colIdx and llc stay.
     */
    public void clear() {
        srcDatas.getDatas().clear();
        rows.clear();
        // Marks the grid changed, so getCol drops its stale indexes on the next call.
        srcDatas.changed();
    }

    public void setLLC(int llc) {
        this.llc = llc;
    }

    public int fill(RowData row) {
        // The index is the row's position. Rows are only appended, so an index stays valid until
        // clear.
        int idx = rows.size();
        srcDatas.getDatas().add(row.getValues());
        rows.add(wrap(row.getValues(), idx));
        // Lets getCol see the grid's mod count move and rebuild its indexes.
        srcDatas.changed();
        return idx;
    }

    public void fill(RowData... rows) {
        for (RowData row : rows) {
            fill(row);
        }
    }

    public R fetchRow(int rowIdx) {
        return rows.get(rowIdx);
    }

    /** The rows, in the order of the indexes given, in a list of the caller's own. */
    public List<R> fetchRow(List<Integer> rowIdxs) {
        List<R> result = new ArrayList<>(rowIdxs.size());
        for (Integer idx : rowIdxs) {
            result.add(rows.get(idx));
        }
        return result;
    }

    public MemoryGrid getSrcDatas() {
        return srcDatas;
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public Object getValue(String field, int rowIdx) {
        return rows.get(rowIdx).getValue(field);
    }

    public void updateValue(String field, int rowIdx, Object value) {
        rows.get(rowIdx).update(field, value);
    }

    /** The index of the column over the rows as they are now. */
    public ColumnDatas getCol(String field) {
        // Any change since the last build drops every column's index, not just this one's; each is
        // rebuilt on demand.
        if (indexedAt != srcDatas.getModCount()) {
            indexes.clear();
            indexedAt = srcDatas.getModCount();
        }
        Integer idx = colIdx.get(field);
        if (idx == null) {
            // An unknown column throws rather than building an empty index.
            throw new IllegalArgumentException("unknown column: " + field);
        }
        // An index is a snapshot of the values at build time; use clearIndex after changing values
        // in place.
        return indexes.computeIfAbsent(field, k -> new ColumnDatas(srcDatas.getDatas(), idx));
    }

    /** Drops the column's index; the next getCol builds it anew. */
    public void clearIndex(String field) {
        indexes.remove(field);
    }
}
