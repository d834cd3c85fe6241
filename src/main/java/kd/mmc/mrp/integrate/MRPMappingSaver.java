package kd.mmc.mrp.integrate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Turns what a balance mapping holds into the rows a plan order is saved with.
 */
public class MRPMappingSaver {

    /** Adds to the plan order's entries one of each requirement row: its material, quantity and date. */
    public void createFabPOEntry(IMRPEnvProvider ctx, Map<String, Object> po, List<Map<String, Object>> entrys, List<RequireRowData> rows) {
        // Entries are appended after the ones already in the list, one per row and in row order.
        // po is not changed.
        for (RequireRowData row : rows) {
            // LinkedHashMap keeps the keys in the order material, quantity, date.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("entrymaterial", row.getValue(RequireField.MATERIAL.getName()));
            entry.put("entryqty", row.getValue(RequireField.QTY.getName()));
            entry.put("entrydate", row.getValue(RequireField.DATE.getName()));
            entrys.add(entry);
        }
    }
}
