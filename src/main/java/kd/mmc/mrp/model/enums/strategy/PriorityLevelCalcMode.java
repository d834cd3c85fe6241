package kd.mmc.mrp.model.enums.strategy;

/**
 * How the requirements below the top level get their priority: calculated anew, inherited from the parent, or not
 * at all.
 */
public enum PriorityLevelCalcMode {
    /**
     * No code is attached; renaming or reordering changes the names and ordinals.
     */
    RECALC,
    INHERIT,
    NONE
}
