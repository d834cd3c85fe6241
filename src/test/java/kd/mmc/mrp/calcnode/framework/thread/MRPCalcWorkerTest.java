package kd.mmc.mrp.calcnode.framework.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcRunner;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/** The query stage of the example, through the worker as the runner drives it. */
public class MRPCalcWorkerTest {

    private static IMRPEnvProvider runExample(JSONObject input, boolean mq) throws InterruptedException {
        MRPCalcRunner runner = TestInputs.runner(input, mq);
        assertTrue(runner.run());
        IMRPEnvProvider ctx = runner.getContext();
        assertEquals(3, TestInputs.cachedRowCount(ctx, "9001"));
        assertEquals(2, TestInputs.cachedRowCount(ctx, "9002"));
        assertEquals(1, TestInputs.cachedRowCount(ctx, "9003"));
        assertEquals(2, TestInputs.cachedRowCount(ctx, "9004"));
        JSONArray finished = TestInputs.groupRows(ctx, "require-1001");
        assertEquals(2, finished.size());
        assertEquals(1001L, finished.getJSONArray(0).getLongValue(0));
        assertEquals(2, TestInputs.groupRows(ctx, "supply-1003").size());
        return ctx;
    }

    @Test(timeout = 30000)
    public void singleModeCachesEachModelByMaterial() throws InterruptedException {
        runExample(TestInputs.example(), false);
    }

    @Test(timeout = 30000)
    public void mqModeWorkersStayUpForEveryEvent() throws InterruptedException {
        IMRPEnvProvider ctx = runExample(TestInputs.example(), true);
        assertTrue((Boolean) ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE));
    }

    @Test(timeout = 30000)
    public void mqMultiThreadModeResolvesOnThePool() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("config").put("MULTI_THREAD_ENABLED", true);
        input.getJSONObject("config").put("MRP_THREAD_COUNT", 2);
        runExample(input, true);
    }

    @Test(timeout = 30000)
    public void modelWithoutRowsCachesNone() throws InterruptedException {
        JSONObject input = TestInputs.example();
        JSONObject emptyModel = JSONObject.parseObject("{\"id\": 9010, \"number\": \"SUP-EMPTY\", \"entity\": \"msplan_matplanscop\","
                + " \"entryentity\": [{\"mrpfield\": \"material\", \"srcfield\": \"entrymatplanscop.material\"}]}");
        input.getJSONObject("entities").getJSONArray("mrp_resource_dataconfig").add(emptyModel);
        input.getJSONObject("plan").getJSONArray("supplymodels").add(9010);
        MRPCalcRunner runner = TestInputs.runner(input, false);
        assertTrue(runner.run());
        assertEquals(0, TestInputs.cachedRowCount(runner.getContext(), "9010"));
    }

    @Test(timeout = 30000)
    public void failingResolverIsReportedAndTheRunEnds() throws InterruptedException {
        for (boolean mq : new boolean[]{false, true}) {
            JSONObject input = TestInputs.example();
            input.getJSONObject("plan").getJSONArray("supplymodels").add(9999);
            MRPCalcRunner runner = TestInputs.runner(input, mq);
            assertFalse(runner.run());
            IMRPEventManager manager = runner.getContext().getMQManager();
            assertTrue(manager.isFailed());
            assertTrue(manager.getErrMsg(), manager.getErrMsg().contains("mrp_resource_dataconfig 9999 does not exist"));
            assertNotNull(manager.getErrStack());
        }
    }
}
