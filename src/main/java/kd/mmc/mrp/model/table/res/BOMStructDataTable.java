package kd.mmc.mrp.model.table.res;

import java.util.Collection;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RowData;

/**
 * The BOM rows of a run: one row a BOM entry, with its BOM's header fields.
 */
public class BOMStructDataTable extends AbstractDataTable<RowData> {

    public BOMStructDataTable(IMRPEnvProvider ctx, Collection<String> columns) {
        super(ctx, columns);
    }

    @Override
    protected RowData wrap(Object[] values, int rowIdx) {
        return new RowData(srcDatas, colIdx, values, rowIdx, ResType.BOM);
    }

    /** Appends rows in the table's column layout. */
    public void restoreDatas(List<Object[]> rows) {
        for (Object[] row : rows) {
            fill(wrap(row, -1));
        }
    }
}
