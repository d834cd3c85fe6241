package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * How much of one supply row the complete-set calculation has used: the supply's quantity and what was consumed of
 * it by requirements of the BOM (consumeQty4BOM), by the complete sets of a work-in-process order (consumeQty4Dep)
 * and by the children of such an order (consumeQty4DepSupply). A calculation that may be undone takes a snapshot of
 * the consumption first (doSnap); doRollback goes back to it and finish keeps what was consumed.
 */
public class CPSSupplyStatNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Integer supplyRowIdx;
    /**
     * Stays zero until setMaxQty is called.
     */
    private BigDecimal maxQty = BigDecimal.ZERO;
    private BigDecimal consumeQty4BOM = BigDecimal.ZERO;
    private BigDecimal consumeQty4Dep = BigDecimal.ZERO;
    private BigDecimal consumeQty4DepSupply = BigDecimal.ZERO;
    /** The consumption when the snapshot was taken [BOM, Dep, DepSupply]; null when there is none. */
    private BigDecimal[] snap;

    public CPSSupplyStatNode(Integer supplyRowIdx) {
        this.supplyRowIdx = supplyRowIdx;
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty;
    }

    public BigDecimal getConsumeQty4BOM() {
        return consumeQty4BOM;
    }

    public BigDecimal getConsumeQty4Dep() {
        return consumeQty4Dep;
    }

    public BigDecimal getConsumeQty4DepSupply() {
        return consumeQty4DepSupply;
    }

    /** Consumes the quantity for a requirement of the BOM under the top requirement, at the level and path given. */
    public void setConsumeQty4BOM(int topReqIdx, int llc, BigDecimal qty, String path, RequireRowData require) {
        // Only qty changes the state; the other arguments are accepted but not used here. The
        // counters only ever grow.
        consumeQty4BOM = consumeQty4BOM.add(qty);
    }

    /** Consumes the quantity for complete sets of the work-in-process order this supply is. */
    public void setConsumeQty4Dep(int topReqIdx, int llc, BigDecimal qty, String path, RequireRowData topRow) {
        consumeQty4Dep = consumeQty4Dep.add(qty);
    }

    /** Consumes the quantity for a child requirement of a work-in-process order. */
    public void setConsumeQty4DepSupply(int topReqIdx, int llc, BigDecimal qty, RequireRowData require, String path) {
        consumeQty4DepSupply = consumeQty4DepSupply.add(qty);
    }

    /** Takes a snapshot of the consumption unless one is held, and records the node among the changed ones. */
    public void doSnap(List<CPSSupplyStatNode> changed) {
        // Only the first snapshot is kept, so a rollback returns to the state before the
        // calculation's first change. Example: BOM 0, snapshot, +5, snapshot again, +3; rollback
        // gives 0, not 5.
        if (snap == null) {
            snap = new BigDecimal[]{consumeQty4BOM, consumeQty4Dep, consumeQty4DepSupply};
        }
        // equals is not overridden, so contains compares identity and each node is listed once.
        if (!changed.contains(this)) {
            changed.add(this);
        }
    }

    /** Goes back to the consumption of the snapshot, if one is held. */
    public void doRollback() {
        if (snap != null) {
            consumeQty4BOM = snap[0];
            consumeQty4Dep = snap[1];
            consumeQty4DepSupply = snap[2];
            // Cleared so the next calculation takes a fresh snapshot; a second rollback changes
            // nothing.
            snap = null;
        }
    }

    /** Keeps the consumption: the snapshot is dropped. */
    public void finish() {
        // Does nothing harmful when no snapshot is held.
        snap = null;
    }

    @Override
    public String toString() {
        return "CPSSupplyStatNode{row=" + supplyRowIdx + ", max=" + maxQty + ", bom=" + consumeQty4BOM + ", dep=" + consumeQty4Dep
                + ", depSupply=" + consumeQty4DepSupply + "}";
    }
}
