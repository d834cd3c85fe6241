package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.Date;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * A safety-stock requirement the balance set aside, with the window it holds for.
 */
public class SafeInvStatistics {
    private RequireRowData requireData;
    private Date start;
    private Date end;

    public RequireRowData getRequireData() {
        return requireData;
    }

    public void setRequireData(RequireRowData requireData) {
        this.requireData = requireData;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
