package kd.mmc.mrp.model.table.res;

import java.util.Collection;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RowData;

/**
 * The supply rows of a balance.
 */
public class SupplymentDataTable extends AbstractDataTable<RowData> {

    public SupplymentDataTable(IMRPEnvProvider ctx, Collection<String> columns) {
        super(ctx, columns);
    }

    @Override
    protected RowData wrap(Object[] values, int rowIdx) {
        return new RowData(srcDatas, colIdx, values, rowIdx, ResType.SUPPLY);
    }
}
