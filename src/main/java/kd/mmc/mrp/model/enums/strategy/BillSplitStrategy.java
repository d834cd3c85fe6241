package kd.mmc.mrp.model.enums.strategy;

/**
 * How the supplies of a bill type may be adjusted: in part, only as a whole bill, or not at all.
 */
public enum BillSplitStrategy {
    /**
     * No code is attached, so only the name and ordinal identify a constant.
     */
    PART,
    WHOLE,
    NONE
}
