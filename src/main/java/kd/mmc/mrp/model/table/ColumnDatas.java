package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * The index of one column: each distinct value, in sorted order, with the rows that hold it. Numbers compare by
 * value and a number matches its string form, so an id finds its rows as Long or as String.
 */
public class ColumnDatas implements Iterable<Comparable<?>> {
    private static final Comparator<Object> KEY_ORDER = ColumnDatas::compareKeys;
    /**
     * Keys that compareKeys finds equal share one entry: 1, 1L, 1.0 and "1" all land under
     * whichever was stored first.
     */
    private final TreeMap<Object, List<Integer>> rows = new TreeMap<>(KEY_ORDER);

    ColumnDatas(List<Object[]> datas, int colIndex) {
        for (int i = 0; i < datas.size(); i++) {
            Object[] row = datas.get(i);
            // A row shorter than the column index counts as holding null.
            Object value = colIndex < row.length ? row[colIndex] : null;
            // Nulls get no entry, so a row without a value is never found.
            if (value != null) {
                rows.computeIfAbsent(value, k -> new ArrayList<>()).add(i);
            }
        }
    }

    /**
     * Mixed pairs fall back to text: 10 against "abc" compares "10" with "abc".
     */
    private static int compareKeys(Object a, Object b) {
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    /** The distinct values, ascending. */
    @Override
    public Iterator<Comparable<?>> iterator() {
        return ascendingIterator();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Comparable<?>> ascendingIterator() {
        // This is a read-only view; removing through the iterator throws
        // UnsupportedOperationException.
        return (Iterator) Collections.unmodifiableSet(rows.keySet()).iterator();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Comparable<?>> descendingIterator() {
        return (Iterator) Collections.unmodifiableSet(rows.descendingKeySet()).iterator();
    }

    /** The rows holding the value, as a list of the caller's own; empty when none does. */
    public List<Integer> get(Object value) {
        List<Integer> found = value == null ? null : rows.get(value);
        // A fresh copy on each call, so callers may change it.
        return found == null ? new ArrayList<>(0) : new ArrayList<>(found);
    }

    /** The first row holding the value, or -1. */
    public int getFirstNoCheck(Object value) {
        List<Integer> found = value == null ? null : rows.get(value);
        // This is the lowest row holding the value, since the constructor adds rows in ascending
        // order.
        return found == null ? -1 : found.get(0);
    }
}
