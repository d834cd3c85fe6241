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

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.runner.MRPCalcRunner;

/** The README's example input, and reading back what a run cached. */
public class TestInputs {

    public static JSONObject example() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/plan.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MRPCalcRunner runner(JSONObject input, boolean mq) {
        return new MRPCalcRunner(input, mq, new PrintStream(new ByteArrayOutputStream()));
    }

    /** The rows a query cached for the model, as its resolver counted them. */
    public static int cachedRowCount(IMRPEnvProvider ctx, String modelId) {
        return Integer.parseInt(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId)));
    }

    /** The rows cached in the group, over all the models that wrote it. */
    public static JSONArray groupRows(IMRPEnvProvider ctx, String subId) {
        JSONArray rows = new JSONArray();
        if (MRPCacheManager.getInst().getSubDataMap(ctx, subId) != null) {
            MRPCacheManager.getInst().getSubDataMap(ctx, subId).values().forEach(json -> rows.addAll(JSON.parseArray(json)));
        }
        return rows;
    }
}
