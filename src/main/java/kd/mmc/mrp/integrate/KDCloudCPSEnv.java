package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * The context of a run in complete-set (kitting) mode: the plan's "iskeypart" (only key parts are checked) and
 * "cpstype"; while the calculation explodes a BOM it may work on a requirement table of its own and override
 * whether substitutes replace their main materials.
 */
public class KDCloudCPSEnv extends KDCloudMRPEnv {
    private RequirementDataTable workingRequireTbl;
    private Boolean forcedReplace;
    private final CPSLogRecorder logRecorder = new CPSLogRecorder();

    public KDCloudCPSEnv(DynamicObject runLog, Map<EnvCfgItem, Object> config, JSONObject plan) {
        super(runLog, config, plan);
    }

    /** A context of the same run for one calculation, as KDCloudMRPEnv copies it. */
    public KDCloudCPSEnv(KDCloudCPSEnv src) {
        // The copy starts with no override, no working table and a log recorder of its own.
        super(src);
    }

    public boolean isKeyPart() {
        // False when the plan has no "iskeypart".
        return (Boolean) getService(PlanModel.class).getPlanDataByParam("iskeypart", Boolean.FALSE);
    }

    public String getCPSType() {
        return String.valueOf(getService(PlanModel.class).getPlanDataByParam("cpstype", ""));
    }

    /** Overrides whether substitutes replace their main materials until resetReplace. */
    public void forceChangeReplace(boolean replace) {
        forcedReplace = replace;
    }

    public void resetReplace() {
        forcedReplace = null;
    }

    @Override
    public boolean isReplace() {
        // With no override (null), the plan's "isreplace" applies.
        return forcedReplace != null ? forcedReplace : super.isReplace();
    }

    /** Installs an empty requirement table of the same columns as the context's requirements, and returns it. */
    public RequirementDataTable reInitRequireTbl() {
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        // The columns are ordered by index, so each keeps its position. For example, {qty:1,
        // material:0} gives [material, qty]. They are read from the run's own table, not from a
        // working table.
        super.requireDatas().getColIdx().entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.naturalOrder()))
                .forEach(e -> columns.add(e.getKey()));
        workingRequireTbl = new RequirementDataTable(this, columns);
        return workingRequireTbl;
    }

    /** Puts the requirement table back as the context's requirements. */
    public void restoreRequireTbl(RequirementDataTable original) {
        // Passing the run's own table drops the working table, so requireDatas falls back to it.
        // Any other table becomes the working table.
        workingRequireTbl = original == super.requireDatas() ? null : original;
    }

    @Override
    public RequirementDataTable requireDatas() {
        return workingRequireTbl != null ? workingRequireTbl : super.requireDatas();
    }

    public void putCustomParams(String key, String value) {
        customParams.put(key, value);
    }

    public CPSLogRecorder createLogRecorder() {
        // Every call returns the same recorder, so all sub-steps write into one log.
        return logRecorder;
    }
}
