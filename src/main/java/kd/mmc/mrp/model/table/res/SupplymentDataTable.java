package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The supply rows of a balance. A supply a requirement occupies is locked: its __IS_OCCUPIED__ is set.
 */
public class SupplymentDataTable extends AbstractDataTable<RowData> {
    /**
     * r2Row and s2Col number their keys from 0 in the order first seen. This gives each
     * requirement a row and each supply a column of the reservation matrix.
     */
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
            // A copy has its own values, so later writes to the table's row don't show in it. The
            // copy keeps the row's index.
            result.add(copy ? fetchRow(idx).clone() : fetchRow(idx));
        }
        return result;
    }

    /** Marks the supplies occupied by the requirement row. */
    public void lock(Collection<Integer> supplyRowIdxs, int requireRowIdx) {
        for (Integer idx : supplyRowIdxs) {
            // Each write counts as a change of the grid.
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
        // clone keeps the supply's index. The part is reset to -1 so it is not taken for the
        // original row before fill places it.
        RowData part = supply.clone();
        part.setRowIdx(-1);
        // Writes to the part's own array but counts as a change of the shared grid.
        part.update(SupplyField.QTY.getName(), qty);
        // The supply keeps QTY less qty: 100 split by 30 leaves 70 on the supply and 30 on the
        // part.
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

    /**
     * Builds the reservation maps from the reserve records of the balance's requirements, each record [requirement
     * bill id, its entry id, supply bill id, its entry id, strong quantity, weak quantity]; records of requirements
     * not in the table are left out.
     */
    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> reserveRecords) {
        // Null or empty records leave the maps as they are, including anything an earlier call put
        // in them.
        if (reserveRecords == null || reserveRecords.isEmpty()) {
            return;
        }
        Set<String> requires = new HashSet<>();
        for (int i = 0; i < requireTbl.size(); i++) {
            RowData r = requireTbl.fetchRow(i);
            // Keys every requirement row so that records of other requirements can be skipped.
            requires.add(key(r.getValue(RequireField.BILLID.getName()), r.getValue(RequireField.BILLENTRYID.getName())));
        }
        for (Object[] record : reserveRecords) {
            String rKey = key(record[0], record[1]);
            if (!requires.contains(rKey)) {
                continue;
            }
            String sKey = key(record[2], record[3]);
            BigDecimal strong = MRPUtil.convert(record[4], BigDecimal.ZERO);
            BigDecimal weak = MRPUtil.convert(record[5], BigDecimal.ZERO);
            // computeIfAbsent reads the map's size before inserting, so the first new key gets 0,
            // the second 1, and so on.
            Integer row = r2Row.computeIfAbsent(rKey, k -> r2Row.size());
            Integer col = s2Col.computeIfAbsent(sKey, k -> s2Col.size());
            // A second record for the same pair replaces the first here, but is still added to the
            // supply's totals below.
            reserveDatas.put(row + "-" + col, new ReserveData(strong, weak));
            // One total per supply, summed over all the requirements that reserve it.
            ReserveData all = s2Reserve.computeIfAbsent(sKey, k -> new ReserveData(BigDecimal.ZERO, BigDecimal.ZERO));
            all.addReserveQty(strong, false);
            all.addReserveQty(weak, true);
            all.calculateSupplySurplusQty();
        }
    }

    /** The key of a bill entry in the reservation maps: "billId-entryId", the bill id again when it has no entry. */
    private static String key(Object billId, Object entryId) {
        long bill = MRPUtil.convert(billId, 0L);
        long entry = MRPUtil.convert(entryId, 0L);
        // Bill 10 with entry 7 gives "10-7"; bill 10 with entry 0 or less gives "10-10".
        return bill + "-" + (entry > 0 ? entry : bill);
    }

    public void clearReserveDataCache() {
        // All five maps are cleared together, because the row and column numbers in the
        // reserveDatas keys only mean something alongside r2Row and s2Col.
        r2Row.clear();
        s2Col.clear();
        reserveDatas.clear();
        s2Reserve.clear();
        singleSpSumQty.clear();
    }

    /** The supply rows with those reserved for the requirement first and those reserved for others last. */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplyRowIdxs, RowData require) {
        if (s2Reserve.isEmpty()) {
            // nothing is reserved: every supply keeps its place
            return new ArrayList<>(supplyRowIdxs);
        }
        Integer row = r2Row.get(key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName())));
        // Sorts a copy; the caller's list is not reordered.
        List<Integer> sorted = new ArrayList<>(supplyRowIdxs);
        // Ranks: 0 reserved for this requirement, 1 not reserved, 2 reserved for others. List.sort
        // is stable, so rows of equal rank keep their input order.
        sorted.sort(Comparator.comparing(idx -> {
            RowData s = fetchRow(idx);
            String sKey = key(s.getValue(SupplyField.BILLID.getName()), s.getValue(SupplyField.BILLENTRYID.getName()));
            // A supply with no column gives the key "row-null", which matches no entry.
            if (row != null && reserveDatas.containsKey(row + "-" + s2Col.get(sKey))) {
                return 0;
            }
            ReserveData reserved = s2Reserve.get(sKey);
            return reserved != null && reserved.getAllQty().signum() > 0 ? 2 : 1;
        }));
        return sorted;
    }

    /** Whether the strong reservations other requirements hold on the supply take all of it. */
    public boolean isReservedForOthers(RowData supply, RowData require) {
        if (s2Reserve.isEmpty()) {
            return false;
        }
        String sKey = key(supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName()));
        ReserveData all = s2Reserve.get(sKey);
        if (all == null) {
            return false;
        }
        Integer row = r2Row.get(key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName())));
        ReserveData own = row == null ? null : reserveDatas.get(row + "-" + s2Col.get(sKey));
        // This requirement's own reservation is left out. With 80 reserved in all, 20 of it by
        // this requirement, and a supply QTY of 50, others hold 60, which is at least 50, so the
        // result is true.
        BigDecimal others = all.getReserveQty().subtract(own == null ? BigDecimal.ZERO : own.getReserveQty());
        return others.compareTo(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO)) >= 0;
    }

    /** Appends a row made outside the table, such as a virtual supply; its index. */
    public int fillNoIndex(RowData row) {
        return fill(row);
    }

    /** The supply rows in the order of their priority for the supply org and plan strategy. */
    public List<Integer> sortByPriority(String supplyOrgId, List<Integer> supplyRowIdxs, String planStrategyId) {
        return ctx.sortByPriority(this, supplyOrgId, supplyRowIdxs, planStrategyId, false);
    }
}
