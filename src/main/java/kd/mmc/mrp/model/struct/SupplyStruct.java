package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.PrioritySettingDatas;

/**
 * The planning settings of an org: its requirement priority settings.
 */
public class SupplyStruct {
    private final List<PrioritySettingDatas> requirePrioritys = new ArrayList<>();

    public List<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }
}
