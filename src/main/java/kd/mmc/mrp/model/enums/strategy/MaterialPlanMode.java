package kd.mmc.mrp.model.enums.strategy;

/**
 * How a material is planned: by MRP, by the master schedule, by a reorder point or by max/min inventory.
 */
public enum MaterialPlanMode {
    MRP("A"),
    MPS("B"),
    REORDERPOINT("C"),
    MAXANDMININV("D");

    /**
     * The stored code, "A" to "D"; no lookup from code to constant is defined here.
     */
    private final String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
