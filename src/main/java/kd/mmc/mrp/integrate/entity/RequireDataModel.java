package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * The requirement side of the plan settings: where the run's orders go and how requirements match supplies.
 */
public class RequireDataModel {
    private final boolean is_single_calc;
    private final String outputType;
    private final String outputCollaborativeorder;
    private final boolean byFlex;
    private final boolean nullValueMatch;
    private final Set<Long> selectPlanDeleteOrderIds = new HashSet<>();
    private final Set<Long> selectPlanDeleteCollIds = new HashSet<>();

    public RequireDataModel(JSONObject plan) {
        // Missing flags read as false.
        this.is_single_calc = plan.getBooleanValue("is_single_calc");
        // Only a missing key takes the default; a key that is present with null gives null.
        this.outputType = plan.containsKey("outputtype") ? plan.getString("outputtype") : "mrp_planorder";
        this.outputCollaborativeorder = plan.containsKey("outputcollaborativeorder") ? plan.getString("outputcollaborativeorder") : "mrp_collaborativeorder";
        this.byFlex = plan.getBooleanValue("isbyflex");
        this.nullValueMatch = plan.getBooleanValue("isnullvaluematch");
    }

    /** Whether the run calculates a single material: the BOM is then read one level deep. */
    public boolean isIs_single_calc() {
        return is_single_calc;
    }

    /** The entity the run's plan orders are created in. */
    public String getOutputType() {
        return outputType;
    }

    /** The entity the run's collaborative (inter-org) orders are created in. */
    public String getOutputCollaborativeorder() {
        return outputCollaborativeorder;
    }

    /** Whether the plan orders are created with their entries: the output entity has the entry "entryentity". */
    public boolean isPlanOrderExtendEntity() {
        // The entity metadata is read on every call, so the answer follows the output type.
        return EntityMetadataCache.getDataEntityType(outputType).getEntries().containsKey("entryentity");
    }

    /** Whether supplies must match a requirement's flex (auxiliary) property. */
    public boolean isByFlex() {
        return byFlex;
    }

    /** Whether a supply field left empty may match any requirement value. */
    public boolean r2sHavSNullValueMatch() {
        return nullValueMatch;
    }

    /**
     * This is the model's own set, returned live; callers fill it, and it starts empty.
     */
    public Set<Long> getSelectPlanDeleteOrderIds() {
        return selectPlanDeleteOrderIds;
    }

    public Set<Long> getSelectPlanDeleteCollIds() {
        return selectPlanDeleteCollIds;
    }

    /** The requirement column values of a plan info: each field that names a requirement column. */
    public HashMap<String, Object> infoToRequireMap(HashMap<String, Object> planInfo) {
        // Keys are requirement column names, not the plan info's keys. Entries whose column is no
        // requirement field, or is null, are dropped.
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : planInfo.entrySet()) {
            String column = MtPlanInfoModel.columnOf(e.getKey());
            for (RequireField field : RequireField.values()) {
                if (field.getName().equals(column)) {
                    // Values are kept as the plan info holds them, not converted to the field's
                    // type.
                    values.put(column, e.getValue());
                }
            }
        }
        return values;
    }
}
