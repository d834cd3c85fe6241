package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.RowLayouts;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelConst;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * The inventory levels of the run (msplan_invlevel): per org and material, a reorder point ("REORDER") or a
 * minimum and maximum ("MAXMIN"). They are kept without extension dimensions.
 */
public class InventoryModel {
    /**
     * This stays null until the first row is read, so a run with no levels gets null from
     * getInvLevel.
     */
    private InvLevel invLevel;
    private final Map<Long, Set<Long>> mtOrgs = new HashMap<>();
    private final Map<Long, List<Map<String, Long>>> mtToDimVals = new HashMap<>();

    public InventoryModel() {
        // Every inventory level is read once, when the model is built.
        try (DataSet ds = QueryServiceHelper.queryDataSet("InventoryModel", "msplan_invlevel", "org,material,plantype,reorder,ecobatch,min,max", null, null)) {
            for (Row row : ds) {
                Long org = row.getLong("org");
                Long material = row.getLong("material");
                // plantype must name a PlanType constant, or valueOf throws and the model is not
                // built.
                InvLevelEntry entry = new InvLevelEntry(InvLevelConst.PlanType.valueOf(row.getString("plantype")), row.getBigDecimal("reorder"),
                        row.getBigDecimal("ecobatch"), row.getBigDecimal("min"), row.getBigDecimal("max"), Collections.emptyMap());
                if (invLevel == null) {
                    invLevel = new InvLevel();
                }
                invLevel.putEntry(org, material, Collections.emptyMap(), entry);
                // The org set removes duplicates, but the dimension list does not. Two rows for
                // one org and material give two dimension entries.
                mtOrgs.computeIfAbsent(material, k -> new HashSet<>()).add(org);
                Map<String, Long> dims = new HashMap<>();
                dims.put("bos_org", org);
                mtToDimVals.computeIfAbsent(material, k -> new ArrayList<>()).add(dims);
            }
        }
    }

    /** The inventory levels; null when the run has none. */
    public InvLevel getInvLevel() {
        return invLevel;
    }

    /** Material to the orgs that keep an inventory level of it. */
    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        return mtOrgs;
    }

    /** Material to the dimension values of its inventory levels; the org under "bos_org". */
    public Map<Long, List<Map<String, Long>>> getMtToDimValsFromCache() {
        return mtToDimVals;
    }

    /** The extension dimensions of the inventory levels and the requirement column of each: none. */
    public Map<String, String> getExtendDimToColumn() {
        return Collections.emptyMap();
    }

    /**
     * The plan info an inventory level entry gives a requirement of the material in the org: the material's plan
     * info in the org, as a restored requirement row gets it, with the level's plan mode and quantities.
     */
    public static HashMap<String, Object> invToMap(InvLevelEntry entry, Long orgId, Long materialId) {
        // This reads the database on every call, not the loaded plan info cache.
        Map<String, Object> planInfo = MtPlanInfoModel.readPlanInfo(materialId, orgId);
        // The copy is needed because Collections.emptyMap() cannot take the puts below.
        HashMap<String, Object> info = new HashMap<>(planInfo == null ? Collections.emptyMap()
                : MtPlanInfoModel.columnValues(planInfo, RowLayouts.REQUIRE_TYPES));
        // Any plan type other than REORDER is treated as max-and-min.
        boolean reorder = entry.getPlanType() == InvLevelConst.PlanType.REORDER;
        info.put("planmode", reorder ? MaterialPlanMode.REORDERPOINT.getValue() : MaterialPlanMode.MAXANDMININV.getValue());
        info.put("reorderpoint", entry.getReorder());
        info.put("min", entry.getMin());
        info.put("max", entry.getMax());
        // Material and org are put last, so they override what the plan info gave.
        info.put("material", materialId);
        info.put("productionorgunit", orgId);
        return info;
    }
}
