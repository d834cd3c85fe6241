package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

/**
 * A requirement row, with the state the balance keeps on it: the still open quantity, whether it is balanced, the
 * supply rows it occupies and the BOM entry it was exploded from.
 */
public class RequireRowData extends RowData {
    /**
     * Null until a balance pass leaves the row short. Once set, it is read as the open quantity
     * instead of QTY.
     */
    private BigDecimal newQrequireQty;
    private boolean balanced;
    private Collection<Integer> occupys = new ArrayList<>();
    private RowData bomRow;

    public RequireRowData(MemoryGrid grid, int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        super(grid, colIdx, values, rowIdx, ResType.REQUIRE);
    }

    /** The row of that index, holding the template's values and state. */
    public RequireRowData(MemoryGrid grid, int rowIdx, RequireRowData template) {
        // Shares the template's values array and column map, so a write through either row shows
        // in both. occupys gets its own list.
        this(grid, rowIdx, template.colIdx, template.values);
        this.newQrequireQty = template.newQrequireQty;
        this.balanced = template.balanced;
        this.occupys.addAll(template.occupys);
        this.bomRow = template.bomRow;
    }

    public BigDecimal getNewQrequireQty() {
        return newQrequireQty;
    }

    public void setNewQrequireQty(BigDecimal newQrequireQty) {
        this.newQrequireQty = newQrequireQty;
    }

    public boolean isBalanced() {
        return balanced;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    /** The supply rows this requirement occupies. */
    public Collection<Integer> getOccupys() {
        return occupys;
    }

    public RowData getBomRow() {
        return bomRow;
    }

    public void setBomRow(RowData bomRow) {
        this.bomRow = bomRow;
    }

    /** A copy with its own values, the same row index and no occupied supplies. */
    @Override
    public RequireRowData clone() {
        RequireRowData copy = (RequireRowData) super.clone();
        // super.clone leaves the copy sharing this row's occupys list. A fresh list keeps adds on
        // one row out of the other. The balanced flag, open quantity and BOM row are carried over.
        copy.occupys = new ArrayList<>();
        return copy;
    }
}
