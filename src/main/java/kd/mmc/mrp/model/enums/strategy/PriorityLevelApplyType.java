package kd.mmc.mrp.model.enums.strategy;

/**
 * The order the balance takes requirements in: by date (static) or by priority, highest first (dynamic).
 */
public enum PriorityLevelApplyType {
    /**
     * Only the name and ordinal identify a constant; reordering changes the ordinals.
     */
    STATIC,
    DYNAMIC
}
