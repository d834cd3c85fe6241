package kd.mmc.mrp.common.enums;

/**
 * The type of a BOM entry that is an output of the parent's production rather than an input: a co-product or a
 * by-product.
 */
public enum CopTypeEnum {
    /**
     * Stored codes; fromValue matches these exactly, with no trimming.
     */
    COPRODUCT("1"),
    BYPRODUCT("2");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of the code, or null for a code that is none. */
    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum type : values()) {
            // Compared on the stored code, so a null argument matches nothing and returns null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
