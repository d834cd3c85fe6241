package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/**
 * The reservation a supply holds for a requirement: a strong (spot) and a weak quantity. Using the supply for the
 * requirement consumes the reservation, the strong part first.
 */
public class ReserveData {
    private BigDecimal reserveQty;
    private BigDecimal weakReserveQty;
    /**
     * Fixed at construction; neither addReserveQty nor subReserveQty changes it.
     */
    private final BigDecimal origWeakReserveQty;
    private BigDecimal surplusQty;

    public ReserveData(BigDecimal reserveQty, BigDecimal weakReserveQty) {
        this.reserveQty = reserveQty;
        this.weakReserveQty = weakReserveQty;
        this.origWeakReserveQty = weakReserveQty;
        calculateSupplySurplusQty();
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }

    /** The weak quantity reserved when the reservation was loaded. */
    public BigDecimal getOrigWeakReserveQty() {
        return origWeakReserveQty;
    }

    /** The quantity still reserved. */
    public BigDecimal getAllQty() {
        return reserveQty.add(weakReserveQty);
    }

    /** Recomputes the quantity the reservation still holds, before it is consumed. */
    public void calculateSupplySurplusQty() {
        surplusQty = getAllQty();
    }

    /**
     * Consumes the reservation by the quantity, the strong part first; what the reservation held beyond it
     * (negative: what it fell short of).
     */
    public BigDecimal subReserveQty(BigDecimal qty) {
        // left is taken from surplusQty as of the last recompute, not from the current strong and
        // weak parts.
        BigDecimal left = surplusQty.subtract(qty);
        // Example with strong 3, weak 5 and qty 6: strong takes 3, weak takes 3 and keeps 2, and
        // left is 8 - 6 = 2. With qty 10, both parts empty and left is -2.
        BigDecimal strong = reserveQty.min(qty).max(BigDecimal.ZERO);
        reserveQty = reserveQty.subtract(strong);
        weakReserveQty = weakReserveQty.subtract(weakReserveQty.min(qty.subtract(strong)).max(BigDecimal.ZERO));
        // Kept at zero or above, so a call after a shortfall starts from 0.
        surplusQty = left.max(BigDecimal.ZERO);
        return left;
    }

    /**
     * This does not touch surplusQty; call calculateSupplySurplusQty to count the added quantity.
     */
    public void addReserveQty(BigDecimal qty, boolean isWeak) {
        if (isWeak) {
            weakReserveQty = weakReserveQty.add(qty);
        } else {
            reserveQty = reserveQty.add(qty);
        }
    }
}
