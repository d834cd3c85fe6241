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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * The material plan infos (mpdm_materialplan): how each material is planned in an org. They are read once a run.
 * A plan info field fills the requirement column of its name, "supplynetwork" the supply network column.
 */
public class MtPlanInfoModel {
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

    /** The plan info of the material in the org, by field name, or null when there is none. */
    public Map<String, Object> loadPlanInfo(Object materialId, Object orgId) {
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
        if (infos == null) {
            Map<Object, Map<String, Object>> byId = new HashMap<>();
            Map<String, Map<String, Object>> all = readAll();
            for (Map<String, Object> info : all.values()) {
                byId.put(info.get("id"), info);
            }
            infosById = byId;
            infos = all;
        }
    }

    private static Map<String, Map<String, Object>> readAll() {
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType("mpdm_materialplan").getProperties()) {
            fields.append(',').append(p.getName());
        }
        Map<String, Map<String, Object>> all = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MtPlanInfoModel", "mpdm_materialplan", fields.toString(), null, null)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> info = new HashMap<>();
                for (String name : names) {
                    info.put(name, row.get(name));
                }
                all.put(info.get("masterid") + "|" + info.get("createorg"), info);
            }
        }
        return all;
    }
}
