package kd.mmc.mrp.common.util;

/**
 * Checks on values read from data objects.
 */
public class DynamicObjDataUtil {

    /** Whether the text stands for no id: null, blank, "null" or "0". */
    public static boolean isNullStringOr0Long(String value) {
        // " 0 " counts as no id, but " null " with spaces does not.
        return value == null || value.trim().isEmpty() || "null".equals(value) || "0".equals(value.trim());
    }
}
