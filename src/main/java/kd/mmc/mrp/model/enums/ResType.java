package kd.mmc.mrp.model.enums;

/**
 * The kind of data a row holds.
 */
public enum ResType {
    /**
     * The ordinals are 0, 1 and 2 in this order; reordering the constants changes them.
     */
    REQUIRE,
    SUPPLY,
    BOM
}
