package kd.mmc.mrp.model.wrapper;

/**
 * A requirement field that a supply must match in its own field for the supply to serve the requirement.
 */
public class FieldMapping {
    private final String requireField;
    private final String supplyField;

    /**
     * Both names are kept as given; neither is checked for null or for being a field of its table.
     */
    public FieldMapping(String requireField, String supplyField) {
        this.requireField = requireField;
        this.supplyField = supplyField;
    }

    public String getRequireField() {
        return requireField;
    }

    public String getSupplyField() {
        return supplyField;
    }
}
