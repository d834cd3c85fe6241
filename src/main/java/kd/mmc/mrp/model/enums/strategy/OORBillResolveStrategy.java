package kd.mmc.mrp.model.enums.strategy;

/**
 * What becomes of data out of the calculation range: left out of the results, or kept in them with its exception.
 */
public enum OORBillResolveStrategy {
    /**
     * No code is attached; only the name and ordinal identify a constant.
     */
    IGNORE,
    RECORDEXCEPTIONTAG
}
