package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.step.IMRPResult;

/**
 * The plan orders a balance created: how many, and the numbers orders were given in place of the ones the balance
 * planned them under (empty when none was renumbered).
 */
public class PlanOrderCreateResult implements IMRPResult {
    /**
     * Created here and never null; callers fill it through getNumMap.
     */
    private final Map<String, String> numMap = new HashMap<>();
    private int dataAmount;

    public Map<String, String> getNumMap() {
        return numMap;
    }

    public int getDataAmount() {
        return dataAmount;
    }

    /**
     * MRPMCreatePlanOrder sets this to the number of distinct orders it cached.
     */
    public void setDataAmount(int dataAmount) {
        this.dataAmount = dataAmount;
    }
}
