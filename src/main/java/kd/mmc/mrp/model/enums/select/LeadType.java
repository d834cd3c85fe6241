package kd.mmc.mrp.model.enums.select;

/**
 * How a lead time is counted: fixed days, or days per dynamic batch.
 */
public enum LeadType {
    FIXED("A"),
    DYNAMIC("B");

    /**
     * The stored code ("A" or "B"), not the constant's name.
     */
    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
