package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The supply rows of a balance. A supply a requirement occupies is locked: its __IS_OCCUPIED__ is set.
 */
public class SupplymentDataTable extends AbstractDataTable<RowData> {
    private final Map<String, Integer> r2Row = new HashMap<>();
    private final Map<String, Integer> s2Col = new HashMap<>();
    private final Map<String, ReserveData> reserveDatas = new HashMap<>();
    private final Map<String, ReserveData> s2Reserve = new HashMap<>();
    private final Map<String, BigDecimal> singleSpSumQty = new HashMap<>();

    public SupplymentDataTable(IMRPEnvProvider ctx, Collection<String> columns) {
        super(ctx, columns);
    }

    @Override
    protected RowData wrap(Object[] values, int rowIdx) {
        return new RowData(srcDatas, colIdx, values, rowIdx, ResType.SUPPLY);
    }

    /** The rows of the indexes, as copies when asked for. */
    public List<RowData> fetchRow(Collection<Integer> rowIdxs, boolean copy) {
        List<RowData> result = new ArrayList<>(rowIdxs.size());
        for (Integer idx : rowIdxs) {
            result.add(copy ? fetchRow(idx).clone() : fetchRow(idx));
        }
        return result;
    }

    /** Marks the supplies occupied by the requirement row. */
    public void lock(Collection<Integer> supplyRowIdxs, int requireRowIdx) {
        for (Integer idx : supplyRowIdxs) {
            updateValue(SupplyField.__IS_OCCUPIED__.getName(), idx, Boolean.TRUE);
        }
    }

    public void unlock(Collection<Integer> supplyRowIdxs) {
        for (Integer idx : supplyRowIdxs) {
            updateValue(SupplyField.__IS_OCCUPIED__.getName(), idx, Boolean.FALSE);
        }
    }

    /** Takes the quantity off the supply: a new row, not yet filled, carries it, and the supply keeps the rest. */
    public RowData split(RowData supply, BigDecimal qty, IMRPEnvProvider ctx) {
        RowData part = supply.clone();
        part.setRowIdx(-1);
        part.update(SupplyField.QTY.getName(), qty);
        supply.update(SupplyField.QTY.getName(), MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO).subtract(qty));
        return part;
    }

    /** Requirement key ("billId-entryId") to its row in the reservation matrix. */
    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    /** Supply key ("billId-entryId") to its column in the reservation matrix. */
    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    /** The reservation of a requirement on a supply, by "row-col" of the reservation matrix. */
    public Map<String, ReserveData> getReserveDatas() {
        return reserveDatas;
    }

    /** Supply key to everything reserved on the supply. */
    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    /** Supply key to the quantity other requirements of the same period occupy. */
    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }
}
