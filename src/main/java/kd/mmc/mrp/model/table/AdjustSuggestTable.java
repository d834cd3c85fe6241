package kd.mmc.mrp.model.table;

/**
 * The adjustment suggested for a supply that serves a requirement: the adjust flag (a BillAdjustStrategy value)
 * and the date the supply should move to.
 */
public class AdjustSuggestTable {
    private boolean adjust;
    /**
     * Meant to hold a BillAdjustStrategy value; BillAdjustStrategy.parseInt throws for any other.
     */
    private int adjustFlag;
    private Long adjustPlanDate;

    public AdjustSuggestTable(int adjustFlag, Long adjustPlanDate) {
        // adjust is true only when a date is given; setAdjustPlanDate does not update it later.
        this.adjust = adjustPlanDate != null;
        this.adjustFlag = adjustFlag;
        this.adjustPlanDate = adjustPlanDate;
    }

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public int getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(int adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public Long getAdjustPlanDate() {
        return adjustPlanDate;
    }

    public void setAdjustPlanDate(Long adjustPlanDate) {
        this.adjustPlanDate = adjustPlanDate;
    }
}
