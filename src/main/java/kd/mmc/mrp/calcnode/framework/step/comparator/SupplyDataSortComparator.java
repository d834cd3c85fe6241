package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The order supplies are used in: on-hand stock first, then by date, then by bill entry.
 */
public class SupplyDataSortComparator implements Comparator<RowData> {
    private static final Comparator<RowData> ORDER = Comparator
            .comparing((RowData s) -> !MRPUtil.convert(s.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE))
            .thenComparing(s -> MRPUtil.convert(s.getValue(SupplyField.DATE.getName()), 0L))
            .thenComparing(s -> MRPUtil.convert(s.getValue(SupplyField.BILLENTRYID.getName()), 0L));

    @Override
    public int compare(RowData a, RowData b) {
        return ORDER.compare(a, b);
    }
}
