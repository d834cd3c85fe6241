package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * The requirement side of the plan settings.
 */
public class RequireDataModel {
    private final boolean is_single_calc;

    public RequireDataModel(JSONObject plan) {
        this.is_single_calc = plan.getBooleanValue("is_single_calc");
    }

    /** Whether the run calculates a single material: the BOM is then read one level deep. */
    public boolean isIs_single_calc() {
        return is_single_calc;
    }
}
