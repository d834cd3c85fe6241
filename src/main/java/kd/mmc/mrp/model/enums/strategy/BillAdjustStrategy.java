/*
 * Gives each balance suggestion for a supply bill an int flag and a display text. parseInt maps a
 * stored flag back to its constant, and getAlias looks up the text by a key built from the flag.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.dataentity.resource.ResManager;

/**
 * The adjustment the balance suggests for a supply bill.
 */
public enum BillAdjustStrategy {
    NONE(0, "无需调整"),
    ADVANCE(1, "提前"),
    DELAY(2, "延后"),
    CANCEL(3, "取消");

    private final int value;
    private final String alias;

    BillAdjustStrategy(int value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    /** The suggestion's text. */
    public String getAlias() {
        // The key joins the class name and the flag, so ADVANCE, for example, is looked up under
        // BillAdjustStrategy_1.
        return ResManager.loadKDString(alias, "BillAdjustStrategy_" + value, "mmc-mrp-mservice-calcnode", new Object[0]);
    }

    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // A flag that no constant holds, such as 4, throws an exception instead of falling back to
        // NONE.
        throw new IllegalArgumentException("unknown adjust flag: " + value);
    }
}
