package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.RowLayouts;

/**
 * The cache of the runs: string values (mostly JSON) by key, and groups of them by sub id, in each run's store.
 */
public class MRPCacheManager {
    private static final MRPCacheManager INST = new MRPCacheManager();
    /**
     * One store per run id, made on first use and kept until clearCache removes it.
     */
    private static final Map<String, MRPRedisStore> STORES = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    public static MRPRedisStore getDStore(String mrpContextId) {
        // Any call, a read included, creates an empty store for an id not seen before.
        return STORES.computeIfAbsent(mrpContextId, k -> new MRPRedisStore());
    }

    /** Drops everything cached for the run. */
    public static void clearCache(IMRPEnvProvider ctx) {
        // Any later access for the run starts a new, empty store.
        STORES.remove(ctx.getMRPContextId());
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        getDStore(ctx.getMRPContextId()).set(key, value);
    }

    /** The value, or null when none was put. */
    public String getData(IMRPEnvProvider ctx, String key) {
        return (String) getDStore(ctx.getMRPContextId()).get(key);
    }

    public void putSubData(IMRPEnvProvider ctx, String subId, String key, String value) {
        getDStore(ctx.getMRPContextId()).mapSet(subId, key, value);
    }

    public String getSubData(IMRPEnvProvider ctx, String subId, String key) {
        return (String) getDStore(ctx.getMRPContextId()).mapGet(subId, key);
    }

    /** The group's values by key, in the order they were put, or null when the group is empty. */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String subId) {
        Map<String, Object> hash = getDStore(ctx.getMRPContextId()).mapGetAll(subId);
        // A missing or empty group comes back as null, not as an empty map.
        if (hash == null) {
            return null;
        }
        Map<String, String> group = new LinkedHashMap<>();
        hash.forEach((k, v) -> group.put(k, (String) v));
        return group;
    }

    /** The column labels of the rows the event cached for the model. */
    public String[] getMetas(IMRPEnvProvider ctx, String eventId, String modelId) {
        return JSON.parseArray(getData(ctx, MRPRuntimeConsts.getMetaKey(eventId, modelId)), String.class).toArray(new String[0]);
    }

    /**
     * The BOM rows the BOM models' queries cached, in the BOM table's layout: those of the material's BOMs, or all
     * for a null material.
     */
    public List<Object[]> getBOMTableSrcDataByGroup(IMRPEnvProvider ctx, String materialId) {
        Map<String, Integer> colIdx = ctx.bomDatas().getColIdx();
        List<Object[]> result = new ArrayList<>();
        Object models = ctx.getService(PlanModel.class).getPlanDataByParam("bommodels");
        // Round-tripping through JSON reads the setting, whatever list or array form it has, as
        // model id strings.
        for (String modelId : JSON.parseArray(JSON.toJSONString(models), String.class)) {
            // A model's value is the id of the event that cached its rows; models no event cached
            // are skipped.
            String eventId = getData(ctx, modelId);
            if (eventId == null) {
                continue;
            }
            String[] metas = getMetas(ctx, eventId, modelId);
            // The groups key lists the chunks the rows were split into; each chunk's rows sit in
            // group "bom-" + chunk under the data key with an empty material.
            for (String chunk : JSON.parseArray(getData(ctx, MRPRuntimeConsts.getSeparateKey(eventId, modelId)), String.class)) {
                String rows = getSubData(ctx, "bom-" + chunk, MRPRuntimeConsts.getDataKey(eventId, modelId, ""));
                for (Object[] row : JSON.parseArray(rows, Object[].class)) {
                    // Rows arrive in the model's column order (metas) and are rearranged into the
                    // table's layout.
                    Object[] values = RowLayouts.toLayout(row, metas, colIdx, RowLayouts.BOM_TYPES);
                    // The material column is compared as text, so ids of any numeric type match.
                    if (materialId == null || materialId.equals(String.valueOf(values[colIdx.get(BOMField.MATERIAL.getName())]))) {
                        result.add(values);
                    }
                }
            }
        }
        return result;
    }

    /** Adds the balance details of a material as one more batch. */
    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        Map<String, String> batches = getSubDataMap(ctx, "details-" + materialId);
        // The new batch's index is the number already stored: with 3 batches stored it goes under
        // "3".
        setMaterialDetails2(ctx, materialId, details, details.size(), batches == null ? 0 : batches.size());
    }

    /** Puts a batch of the balance details of a material under its index. */
    public void setMaterialDetails2(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details, int batchSize, int batchIndex) {
        // A batch put under an index already used replaces that batch.
        putSubData(ctx, "details-" + materialId, String.valueOf(batchIndex), toJson(details));
    }

    /** The balance details of a material, batch by batch. */
    public Iterator<Map<String, Object>> getMaterialDetails2(IMRPEnvProvider ctx, String materialId) {
        // Batches come back in the order they were first put, flattened into one sequence of maps.
        return jsonMaps(getSubDataMap(ctx, "details-" + materialId)).iterator();
    }

    /** The maps of the JSON lists of maps the group holds, in the group's order. */
    private static List<Map<String, Object>> jsonMaps(Map<String, String> group) {
        List<Map<String, Object>> maps = new ArrayList<>();
        if (group != null) {
            for (String json : group.values()) {
                for (Object map : JSON.parseArray(json)) {
                    // Every element of a list must be a JSON object; any other element fails the
                    // cast.
                    maps.add((JSONObject) map);
                }
            }
        }
        return maps;
    }

    /** The reserve records a material's balance made; empty when none. */
    public List<Map<String, Object>> getReserveCache(IMRPEnvProvider ctx, String materialId) {
        String json = getData(ctx, "reservecache" + "|" + materialId);
        // The single JSON list is wrapped as a one-entry group so jsonMaps can read it.
        return json == null ? new ArrayList<>() : jsonMaps(Collections.singletonMap("", json));
    }

    public void setReserveCache(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> records) {
        putData(ctx, "reservecache" + "|" + materialId, toJson(records));
    }

    /** Adds plan orders of a material, each under its id. */
    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> planOrders) {
        for (Map<String, Object> po : planOrders) {
            // A plan order with the same id as an earlier one replaces it; an order with no id is
            // keyed "null".
            putSubData(ctx, "planorders-" + materialId, String.valueOf(po.get("id")), toJson(po));
        }
    }

    /** The plan orders cached for the material, each a map of its fields with its entry lists. */
    public Iterator<Map<String, Object>> getPlanOrders(IMRPEnvProvider ctx, String materialId) {
        List<Map<String, Object>> orders = new ArrayList<>();
        Map<String, String> group = getSubDataMap(ctx, "planorders-" + materialId);
        if (group != null) {
            for (String json : group.values()) {
                orders.add(JSON.parseObject(json));
            }
        }
        return orders.iterator();
    }

    private static String toJson(Object value) {
        // An object reached twice is written in full each time instead of as a "$ref" reference.
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }
}
