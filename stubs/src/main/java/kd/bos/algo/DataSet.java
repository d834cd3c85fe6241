/*
 * Stand-in for the platform's DataSet (kd.bos.algo): a single-pass stream of rows. This one holds the rows a query
 * read; the for-each loop and hasNext()/next() share one cursor.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    /**
     * Empty here; the platform's close frees the query.
     */
    @Override
    public void close() {
    }
}
