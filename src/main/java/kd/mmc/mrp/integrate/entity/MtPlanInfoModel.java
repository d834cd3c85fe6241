package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RowLayouts;

/**
 * The material plan infos (mpdm_materialplan): how each material is planned in an org. They are read once a run.
 * A plan info field fills the requirement column of its name, "supplynetwork" the supply network column.
 */
public class MtPlanInfoModel {
    /**
     * Only supplynetwork is renamed; every other field fills the column of its own name.
     */
    private static final Map<String, String> COLUMN_OF = Collections.singletonMap("supplynetwork", RequireField.SUPPLY_NETWORK.getName());
    private Map<String, Map<String, Object>> infos;
    private Map<Object, Map<String, Object>> infosById;

    /** The requirement column a plan info field fills. */
    public static String columnOf(String planInfoField) {
        return COLUMN_OF.getOrDefault(planInfoField, planInfoField);
    }

    /** The requirement columns that plan infos fill. */
    public static List<String> requireColumns() {
        List<String> columns = new ArrayList<>();
        // Columns follow the entity's property order. A field is kept only when some RequireField
        // has the same name.
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType("mpdm_materialplan").getProperties()) {
            String column = columnOf(p.getName());
            for (RequireField field : RequireField.values()) {
                if (field.getName().equals(column)) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    /**
     * The columns of those types that the plan info fills, with its values as they hold them; a field left blank,
     * an id left 0 and the plan info's own id fill none.
     */
    public static Map<String, Object> columnValues(Map<String, Object> info, Map<String, Class<?>> types) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : info.entrySet()) {
            String column = columnOf(e.getKey());
            // Columns not in types are dropped below, so a null type here is never used.
            Object value = RowLayouts.normalize(e.getValue(), types.get(column));
            // Only a Long 0 counts as unset; an Integer or BigDecimal zero is kept. For example, a
            // warehouse id of 0L fills nothing.
            boolean unset = value == null || "".equals(value) || Long.valueOf(0L).equals(value);
            if (!"id".equals(e.getKey()) && types.containsKey(column) && !unset) {
                values.put(column, value);
            }
        }
        return values;
    }

    /** The plan info of the material in the org, read from the database, or null when there is none. */
    public static Map<String, Object> readPlanInfo(Object materialId, Object orgId) {
        // The key is "material|org" in string form, for example "100|200", so a Long or String id
        // finds the same entry.
        return readAll(new QFilter("masterid", "=", materialId).and(new QFilter("createorg", "=", orgId))).get(materialId + "|" + orgId);
    }

    /** The plan info of the material in the org, by field name, or null when there is none. */
    public Map<String, Object> loadPlanInfo(Object materialId, Object orgId) {
        // Loads on first use. The lock lets concurrent first callers share a single read.
        load();
        return infos.get(materialId + "|" + orgId);
    }

    /**
     * The plan info of the material in the org, or null. The plan infos of this program have no extension
     * dimensions, so whether they are taken into account makes no difference.
     */
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, boolean byExtendDims) {
        return loadPlanInfo(materialId, orgId);
    }

    /** The plan info of that id, or null. */
    public Map<String, Object> loadPlanInfoById(Object id) {
        load();
        return infosById.get(id);
    }

    private synchronized void load() {
        // infos is assigned last because its being non-null is what marks the load as done.
        if (infos == null) {
            Map<Object, Map<String, Object>> byId = new HashMap<>();
            Map<String, Map<String, Object>> all = readAll(null);
            for (Map<String, Object> info : all.values()) {
                byId.put(info.get("id"), info);
            }
            infosById = byId;
            infos = all;
        }
    }

    private static Map<String, Map<String, Object>> readAll(QFilter filter) {
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType("mpdm_materialplan").getProperties()) {
            fields.append(',').append(p.getName());
        }
        Map<String, Map<String, Object>> all = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MtPlanInfoModel", "mpdm_materialplan", fields.toString(),
                filter == null ? null : new QFilter[]{filter}, null)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> info = new HashMap<>();
                for (String name : names) {
                    info.put(name, row.get(name));
                }
                // When two rows share a material and org, the later row replaces the earlier one.
                all.put(info.get("masterid") + "|" + info.get("createorg"), info);
            }
        }
        return all;
    }
}
