/*
 * Stand-in for the planning application's inventory level entry (kd.mpscmm): how the stock of a material in an org
 * is kept, as the run's input gives it.
 */
package kd.mpscmm.msplan.business.inventory;

import java.math.BigDecimal;
import java.util.Map;

public class InvLevelEntry {
    private final InvLevelConst.PlanType planType;
    private final BigDecimal reorder;
    private final BigDecimal ecoBatch;
    private final BigDecimal min;
    private final BigDecimal max;
    private final Map<String, Object> dimensionValues;

    public InvLevelEntry(InvLevelConst.PlanType planType, BigDecimal reorder, BigDecimal ecoBatch, BigDecimal min, BigDecimal max,
                         Map<String, Object> dimensionValues) {
        this.planType = planType;
        this.reorder = reorder;
        this.ecoBatch = ecoBatch;
        this.min = min;
        this.max = max;
        this.dimensionValues = dimensionValues;
    }

    public InvLevelConst.PlanType getPlanType() {
        return planType;
    }

    /** The reorder point. */
    public BigDecimal getReorder() {
        return reorder;
    }

    /** The economic batch a reorder is rounded up to. */
    public BigDecimal getEcoBatch() {
        return ecoBatch;
    }

    public BigDecimal getMin() {
        return min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public Object getDimensionValue(String dimKey) {
        return dimensionValues.get(dimKey);
    }
}
