/*
 * Wraps one values array, held by reference, with the table's shared column map, so reads and
 * writes go straight into the grid's stored row. Reads by name return null for unknown columns.
 * Writes to unknown columns throw, and each write counts as a change of the grid so indexes over
 * it are rebuilt. The typed getters convert through MRPUtil and keep null as null.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * One row of a table: its values array, held by reference, read and written by column name through the table's
 * column map. A row that was never filled into a table has the index -1.
 */
public class RowData implements Cloneable {
    /**
     * May be null; update then writes the value without counting a change.
     */
    protected final MemoryGrid grid;
    protected final Map<String, Integer> colIdx;
    protected Object[] values;
    protected int rowIdx;
    protected final ResType type;

    public RowData(MemoryGrid grid, Map<String, Integer> colIdx, Object[] values, int rowIdx, ResType type) {
        this.grid = grid;
        this.colIdx = colIdx;
        this.values = values;
        this.rowIdx = rowIdx;
        this.type = type;
    }

    /** The value of the column, or null when the row has no such column. */
    public Object getValue(String field) {
        Integer idx = colIdx.get(field);
        // A column index past the end of a shorter array reads as null instead of throwing.
        return idx == null || idx >= values.length ? null : values[idx];
    }

    public Object get(String field) {
        return getValue(field);
    }

    public Object get(int idx) {
        return values[idx];
    }

    public void update(String field, Object value) {
        Integer idx = colIdx.get(field);
        if (idx == null) {
            throw new IllegalArgumentException("unknown column: " + field);
        }
        // The array is shared, so every holder of it, including the grid's row list, sees the new
        // value at once.
        values[idx] = value;
        if (grid != null) {
            grid.changed();
        }
    }

    public String getString(String field) {
        Object v = getValue(field);
        // A missing value stays null rather than becoming the converter's "" default.
        return v == null ? null : MRPUtil.convert(v, "");
    }

    public BigDecimal getBigDecimal(String field) {
        return MRPUtil.toBigDecimal(getValue(field));
    }

    public Long getLong(String field) {
        Object v = getValue(field);
        return v == null ? null : MRPUtil.convert(v, 0L);
    }

    public Integer getInteger(String field) {
        Object v = getValue(field);
        return v == null ? null : MRPUtil.convert(v, 0);
    }

    public Object[] getValues() {
        return values;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
            map.put(col.getKey(), col.getValue() < values.length ? values[col.getValue()] : null);
        }
        return map;
    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    /** A copy with its own values array and the same row index. */
    @Override
    public RowData clone() {
        try {
            RowData copy = (RowData) super.clone();
            // Object.clone shares the array, so it is copied: writes to the copy, such as a split
            // part's new QTY, then leave the source row alone, while grid and column map stay
            // shared.
            copy.values = values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type)).append('#').append(rowIdx).append('{');
        for (Map.Entry<String, Object> e : toMap().entrySet()) {
            // Null columns are left out, so a supply row 3 holding only QTY 5 prints as
            // "SUPPLY#3{QTY=5, }".
            if (e.getValue() != null) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
