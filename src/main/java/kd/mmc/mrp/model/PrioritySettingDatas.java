package kd.mmc.mrp.model;

import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * One requirement priority setting of a plan org: a requirement whose field holds the value scores the priority.
 */
public class PrioritySettingDatas {
    private final String field;
    private final String value;
    private final int priority;

    public PrioritySettingDatas(String field, String value, int priority) {
        this.field = field;
        this.value = value;
        this.priority = priority;
    }

    /** This setting's score for the row: its priority when the row's field holds its value, else 0. */
    public int apply(RequirementDataTable table, int rowIdx) {
        // The comparison is by text: a row value 5 matches "5", and a null row value matches only
        // "null".
        return value.equals(String.valueOf(table.getValue(field, rowIdx))) ? priority : 0;
    }
}
