package kd.mmc.mrp.model.enums.strategy;

/**
 * How a supply org serves a requirement: from its inventory, or by receiving what another org supplies.
 */
public enum BillSupplyStrategy {
    INVENTORY("A"),
    RECEIVE("B");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The strategy of the code, or null. */
    public static BillSupplyStrategy fromValue(String value) {
        // Only an exact code matches. A null code, an unknown code or a code in another case gives
        // null, so callers must check the result.
        for (BillSupplyStrategy s : values()) {
            if (s.value.equals(value)) {
                return s;
            }
        }
        return null;
    }
}
