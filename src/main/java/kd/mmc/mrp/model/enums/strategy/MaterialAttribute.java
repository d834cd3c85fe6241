package kd.mmc.mrp.model.enums.strategy;

/**
 * The material attribute of a material plan: how the material is supplied.
 */
public enum MaterialAttribute {
    /** Phantom part: exploded through, never planned itself. */
    PHANTOMPART(10020),
    /** Made in the org. */
    FABRICATEDPART(10030),
    /** Bought from a supplier. */
    PURCHASEDPART(10040),
    /** Processed by an outside supplier. */
    EXTERNALPROCESSINPART(10050),
    /** Supplied by another org of the group through its supply network. */
    STORAGEPART(10060),
    OTHER(10070);

    /**
     * The stored numeric code. The codes step by 10 from 10020, and no lookup from code to
     * constant is defined here.
     */
    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
