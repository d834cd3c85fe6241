package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The column types of the requirement, supply and BOM tables, and the conversion of cached rows into a table's
 * layout with each value in its column's type.
 */
public class RowLayouts {
    /**
     * Column name to Java type, filled once when the class loads and shared by every table.
     */
    public static final Map<String, Class<?>> REQUIRE_TYPES = new HashMap<>();
    public static final Map<String, Class<?>> SUPPLY_TYPES = new HashMap<>();
    public static final Map<String, Class<?>> BOM_TYPES = new HashMap<>();

    static {
        for (RequireField f : RequireField.values()) {
            // A later field with the same name replaces the type of an earlier one.
            REQUIRE_TYPES.put(f.getName(), f.getType());
        }
        for (SupplyField f : SupplyField.values()) {
            SUPPLY_TYPES.put(f.getName(), f.getType());
        }
        for (BOMField f : BOMField.values()) {
            BOM_TYPES.put(f.getName(), f.getType());
        }
    }

    /** A row of a query model's columns (metas) in a table's layout, each value in its column's type. */
    public static Object[] toLayout(Object[] row, String[] metas, Map<String, Integer> colIdx, Map<String, Class<?>> types) {
        // Layout columns the metas don't name stay null, and metas not in the layout are dropped.
        // row must be at least as long as metas.
        Object[] values = new Object[colIdx.size()];
        for (int i = 0; i < metas.length; i++) {
            Integer col = colIdx.get(metas[i]);
            if (col != null) {
                // A column missing from the type map gives a null type, so normalize keeps its
                // value as it is.
                values[col] = normalize(row[i], types.get(metas[i]));
            }
        }
        return values;
    }

    /** The value in the column's type; values of untyped columns as they are. */
    public static Object normalize(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class) {
            return value;
        } else if (type == Long.class) {
            return MRPUtil.convert(value, 0L);
        } else if (type == Integer.class) {
            return MRPUtil.convert(value, 0);
        } else if (type == BigDecimal.class) {
            // stripTrailingZeros makes equal amounts equal under equals and hashCode: 5.00 and 5.0
            // both become 5.
            return MRPUtil.convert(value, BigDecimal.ZERO).stripTrailingZeros();
        } else if (type == Boolean.class) {
            return MRPUtil.convert(value, Boolean.FALSE);
        }
        // Any other type, String included, is converted to a string.
        return MRPUtil.convert(value, "");
    }
}
