package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The material plan infos (mpdm_materialplan): how each material is planned in an org. They are read once a run.
 */
public class MtPlanInfoModel {
    private volatile Map<String, Map<String, Object>> infos;

    /** The plan info of the material in the org, by field name, or null when there is none. */
    public Map<String, Object> loadPlanInfo(Object materialId, Object orgId) {
        if (infos == null) {
            synchronized (this) {
                if (infos == null) {
                    infos = readAll();
                }
            }
        }
        return infos.get(materialId + "|" + orgId);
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
