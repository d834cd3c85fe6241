package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.PrioritySettingDatas;

/**
 * The planning settings of an org: its plan scope and its requirement priority settings.
 */
public class SupplyStruct {
    /**
     * The live list is returned as is, so callers add to it directly.
     */
    private final List<PrioritySettingDatas> requirePrioritys = new ArrayList<>();
    /**
     * Final, initialized to 0L and never set elsewhere, so getPlanScope always returns 0.
     */
    private final Long planScope = 0L;

    /** The org's plan scope; 0 for none. */
    public Long getPlanScope() {
        return planScope;
    }

    public List<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }
}
