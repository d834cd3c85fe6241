package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

/**
 * A dynamic merge cycle: the mapping it is headed by and how many demands of other dates it took in.
 */
public class DynamicCycleVo {
    /**
     * Fixed at construction, so the cycle stays headed by this mapping.
     */
    private final RSMapping rsMapping;
    /**
     * Starts at 0, and only setCount changes it.
     */
    private int count;

    public DynamicCycleVo(RSMapping rsMapping) {
        this.rsMapping = rsMapping;
    }

    public RSMapping getRsMapping() {
        return rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
