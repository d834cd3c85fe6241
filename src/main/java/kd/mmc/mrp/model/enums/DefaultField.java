package kd.mmc.mrp.model.enums;

import java.util.Locale;

/**
 * The MRP field names of requirement, supply and BOM rows. getName() is the field's key: the constant's name in
 * lower case, and for the internal "__X__" columns the constant's name itself.
 */
public class DefaultField {

    static String fieldName(Enum<?> field) {
        String name = field.name();
        return name.startsWith("_") ? name : name.toLowerCase(Locale.ENGLISH);
    }

    public enum RequireField {
        MATERIAL;

        public String getName() {
            return fieldName(this);
        }
    }

    public enum SupplyField {
        MATERIAL;

        public String getName() {
            return fieldName(this);
        }
    }

    public enum BOMField {
        MATERIAL,
        CHILDMATERIAL,
        FEATURETYPE;

        public String getName() {
            return fieldName(this);
        }
    }
}
