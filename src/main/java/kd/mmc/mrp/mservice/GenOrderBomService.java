package kd.mmc.mrp.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.MemoryGrid;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Generates the order BOM of a configured material: for each configuration, a BOM of the entries of the
 * material's (super) BOM that apply to the configuration (entries with no configuration code apply to all),
 * added to the run's BOM table.
 */
public class GenOrderBomService {

    /** The new BOM ids by configuration; the super BOM is the one given, else the material's first BOM. */
    public static Map<Long, List<Long>> genOrderBomBySingleConfigCode(IMRPEnvProvider ctx, String appId, Long orgId, Long materialId, Long bomId,
                                                                      List<Long> configIds, MemoryGrid grid, Map<?, ?> params,
                                                                      BOMStructDataTable bomTbl, Map<String, Integer> colIdx, Object option) {
        Map<Long, List<Long>> result = new HashMap<>();
        // With no BOM given, the material's first row in the BOM table names the super BOM; a
        // material with no rows yields an empty map.
        if (bomId == null) {
            List<Integer> rows = bomTbl.getCol(BOMField.MATERIAL.getName()).get(materialId);
            if (rows.isEmpty()) {
                return result;
            }
            bomId = MRPUtil.convert(bomTbl.getValue(BOMField.BOMID.getName(), rows.get(0)), 0L);
        }
        List<Integer> superRows = bomTbl.getCol(BOMField.BOMID.getName()).get(bomId);
        for (Long configId : configIds) {
            // Each configuration gets a new BOM id of its own, even when two configurations select
            // the same entries.
            long newBomId = ID.genLongId();
            List<Object[]> rows = new ArrayList<>();
            for (int idx : superRows) {
                RowData row = bomTbl.fetchRow(idx);
                Object entryConfig = row.getValue(BOMField.ENTRYCONFIGUREDCODE.getName());
                // Entries with no configuration code go into every configuration's BOM; a code is
                // compared as a long.
                if (entryConfig == null || MRPUtil.convert(entryConfig, 0L).equals(configId)) {
                    // The values are copied, so setting the new ids leaves the super BOM's row
                    // unchanged.
                    Object[] values = row.getValues().clone();
                    values[colIdx.get(BOMField.BOMID.getName())] = newBomId;
                    values[colIdx.get(BOMField.__SUPER_BOMID__.getName())] = bomId;
                    values[colIdx.get(BOMField.ISSUPERBOM.getName())] = Boolean.FALSE;
                    // Each new row goes both into the grid and, below, into the BOM table.
                    grid.getDatas().add(values);
                    rows.add(values);
                }
            }
            bomTbl.restoreDatas(rows);
            // A configuration listed twice gets two BOMs, both listed under it.
            result.computeIfAbsent(configId, k -> new ArrayList<>()).add(newBomId);
        }
        return result;
    }
}
