/* Stand-in for the platform's row metadata (kd.bos.algo): the column names of a DataSet. */
package kd.bos.algo;

import java.util.Locale;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public int getFieldIndex(String fieldName, boolean throwIfMissing) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("unknown field: " + fieldName.toLowerCase(Locale.ENGLISH));
        }
        return -1;
    }
}
