package kd.mmc.mrp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.runner.MRPCalcRunner;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** The README's example input, and reading back what a run cached. */
public class TestInputs {

    public static JSONObject example() {
        return read("examples/plan.json");
    }

    /** The README's complete-set example input. */
    public static JSONObject cpsExample() {
        return read("examples/cps.json");
    }

    private static JSONObject read(String path) {
        try {
            // The path is relative to the working directory and read as UTF-8. A missing file
            // fails as IllegalStateException.
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A runner of the input on an emptied database. */
    public static MRPCalcRunner runner(JSONObject input, boolean mq) {
        // Every table of schema PUBLIC is emptied, so rows from earlier runs cannot reach this
        // one.
        try (DataSet tables = DB.queryDataSet("TestInputs", null,
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", new Object[0], new String[]{"name"})) {
            for (Row table : tables) {
                DB.execute(null, "DELETE FROM " + table.getString("name"), new Object[0]);
            }
        }
        // Runner output goes to a buffer that is never read, which keeps test output quiet.
        return new MRPCalcRunner(input, mq, new PrintStream(new ByteArrayOutputStream()));
    }

    /** The rows a query cached for the model, as its resolver counted them. */
    public static int cachedRowCount(IMRPEnvProvider ctx, String modelId) {
        // The count is cached as text, so it must be present and numeric or parseInt throws.
        return Integer.parseInt(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId)));
    }

    /** The rows cached in the group, over all the models that wrote it. */
    public static JSONArray groupRows(IMRPEnvProvider ctx, String subId) {
        JSONArray rows = new JSONArray();
        // A group never written gives an empty array. Each cached value is a JSON array, and these
        // are concatenated.
        if (MRPCacheManager.getInst().getSubDataMap(ctx, subId) != null) {
            MRPCacheManager.getInst().getSubDataMap(ctx, subId).values().forEach(json -> rows.addAll(JSON.parseArray(json)));
        }
        return rows;
    }

    /** The context of a whole run of the input. */
    public static IMRPEnvProvider run(JSONObject input) throws InterruptedException {
        MRPCalcRunner runner = runner(input, false);
        if (!runner.run()) {
            throw new AssertionError("the run failed");
        }
        return runner.getContext();
    }

    /** The context of a run of the input whose query stage ran. */
    public static IMRPEnvProvider queried(JSONObject input) throws InterruptedException {
        MRPCalcRunner runner = runner(input, false);
        // Only start and the query stage run here; later stages are left to the test.
        runner.start();
        if (!runner.query()) {
            throw new AssertionError("the query stage failed");
        }
        return runner.getContext();
    }

    /** Restores the material's cached requirements into the context's table, as the balance does. */
    public static RequirementDataTable restoreRequires(IMRPEnvProvider ctx, String materialId) {
        // Unlike restoreSupplies, there is no null check, so the material must have cached
        // requirements. The flag true here and false there tells the two kinds of rows apart.
        for (Map.Entry<String, String> e : MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId).entrySet()) {
            String[] splits = MRPRuntimeConsts.splitDataKey(e.getKey());
            ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(e.getValue(), Object[].class), true);
        }
        return ctx.requireDatas();
    }

    /** Adds the rows, given as JSON, to the input's entity. */
    public static void addRows(JSONObject input, String entity, String rowsJson) {
        JSONObject entities = input.getJSONObject("entities");
        // The entity's array is created when absent, so rows can go to entities the example lacks.
        if (!entities.containsKey(entity)) {
            entities.put(entity, new JSONArray());
        }
        entities.getJSONArray(entity).addAll(JSON.parseArray(rowsJson));
    }

    /** Maps the BOM entry's replacement fields in the input's BOM model (its fourth resource data config). */
    public static void mapReplaceFields(JSONObject input) {
        // This relies on the example's order: the entry at index 3 must be the BOM model. Each
        // field maps to the same name under entryentity.
        JSONArray fields = input.getJSONObject("entities").getJSONArray("mrp_resource_dataconfig").getJSONObject(3).getJSONArray("entryentity");
        for (String field : new String[]{"replaceplan", "isreplace", "isreplaceplanmm", "replacepriority", "replacestra", "replacemethod"}) {
            fields.add(new JSONObject().fluentPut("mrpfield", field).fluentPut("srcfield", "entryentity." + field));
        }
    }

    /** Sets fields of the material plan info of the material. */
    public static void setPlanInfo(JSONObject input, long materialId, String fieldsJson) {
        JSONArray infos = input.getJSONObject("entities").getJSONArray("mpdm_materialplan");
        for (int i = 0; i < infos.size(); i++) {
            // Every plan info with that masterid is updated, and putAll overwrites existing
            // fields. No match changes nothing.
            if (infos.getJSONObject(i).getLongValue("masterid") == materialId) {
                infos.getJSONObject(i).putAll(JSON.parseObject(fieldsJson));
            }
        }
    }

    /** Restores the material's cached supplies into the context's table, as the balance does. */
    public static void restoreSupplies(IMRPEnvProvider ctx, String materialId) {
        Map<String, String> group = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);
        // A material with no cached supplies restores nothing.
        for (Map.Entry<String, String> e : group == null ? java.util.Collections.<String, String>emptyMap().entrySet() : group.entrySet()) {
            String[] splits = MRPRuntimeConsts.splitDataKey(e.getKey());
            ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(e.getValue(), Object[].class), false);
        }
    }

    /**
     * The context of the input's run after the query stage, with the material's requirements and supplies
     * restored, their plan info loaded and the supply org, merge and priority steps run, as a balance pass does
     * before it balances.
     */
    public static IMRPEnvProvider readyToBalance(JSONObject input, String materialId) throws InterruptedException {
        IMRPEnvProvider ctx = queried(input);
        // Same order as a balance pass: BOM and current material first, then rows, then plan info.
        // The steps last, since they read all of these.
        ctx.restoreBOM();
        ctx.setCurrentResolveMaterial(materialId);
        restoreRequires(ctx, materialId);
        restoreSupplies(ctx, materialId);
        ctx.loadSupplyMaterialExtProps();
        // Set between the two plan info loads, as the balance pass does.
        ctx.putLocalParam("__IS_FIRST_DATA_BALANCE__", "1");
        ctx.loadRequireMaterialExtProps();
        new kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg(ctx).execute();
        new kd.mmc.mrp.calcnode.framework.step.MRPMergeRule(ctx).execute();
        new kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep(ctx).execute();
        return ctx;
    }
}
