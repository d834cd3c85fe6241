package kd.mmc.mrp.model.table;

import java.util.Date;

/**
 * A chosen merge period: requirements dated from the start to the end, both included, move to the merge date.
 */
public class ChooseCycleData {
    private final Date startDate;
    private final Date endDate;
    private final Date mergeDate;

    /**
     * The Dates are kept by reference, not copied, so changing a passed Date changes this period.
     * Nothing checks that start is not after end.
     */
    public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
