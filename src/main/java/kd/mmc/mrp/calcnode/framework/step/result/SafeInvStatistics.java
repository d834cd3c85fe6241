package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.Date;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * A safety-stock requirement the balance set aside, with the window it holds for.
 */
public class SafeInvStatistics {
    /**
     * The requirement set aside for safety stock; start and end bound the window it holds for.
     */
    private RequireRowData requireData;
    private Date start;
    private Date end;

    public void setRequireData(RequireRowData requireData) {
        this.requireData = requireData;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
