package kd.mmc.mrp.vo;

import java.util.Date;

import kd.mmc.mrp.model.table.ChooseCycleData;

/**
 * A specified merge period: requirements dated from its start to its end, both included, merge on its merge date.
 */
public class MergeCycleVo extends ChooseCycleData {
    /**
     * The three dates are passed on unchanged, and nothing is added to ChooseCycleData.
     */
    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        super(startDate, endDate, mergeDate);
    }
}
