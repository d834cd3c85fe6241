/*
 * Drives the query stage of the example through MRPCalcRunner, both in single mode and in
 * message-queue (mq) mode, with and without multiple threads. It checks the row counts cached per
 * data model and the rows grouped by material. One case removes the master's context, so an
 * incoming query event must make the worker build its own context from the run log. That context
 * is released once the master is marked terminated. The failure cases check that a run ends as
 * failed: one with main-instance calculation turned off in mq mode, and one with a data model id
 * that does not exist. The failure must be recorded on the event manager with its message and
 * stack.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPRequireQueryEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.runner.MRPCalcRunner;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPCalcStateManager;

/** The query stage of the example, through the worker as the runner drives it. */
public class MRPCalcWorkerTest {

    /**
     * Runs the whole example and checks what the query stage cached. Models 9001 to 9004 hold 3,
     * 2, 1 and 2 rows. The rows grouped under "require-1001" hold 2 rows whose first column is
     * 1001, and "supply-1003" holds 2 rows.
     */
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
        // The mq runner turns on the distribution-mode setting of the context.
        assertTrue((Boolean) ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE));
    }

    @Test(timeout = 30000)
    public void workerWithoutTheContextBuildsItFromTheRunLog() throws InterruptedException {
        // The same checks are run once without and once with multiple threads.
        for (boolean multiThread : new boolean[]{false, true}) {
            JSONObject input = TestInputs.example();
            input.getJSONObject("config").put("MULTI_THREAD_ENABLED", multiThread);
            MRPCalcRunner runner = TestInputs.runner(input, true);
            IMRPEnvProvider master = runner.start();
            // Removing the master's context from the manager means the worker cannot find it and
            // must build its own.
            MRPCalcManager.removeContext(master.getMRPContextId());
            // A require query event for model 9001, addressed to the master's context id.
            MRPEvent event = new MRPRequireQueryEvent(master.getMRPContextId(), MRPRuntimeConsts.NODE_ID, master.getMRPContextId());
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, "9001");
            assertTrue(runner.send(Collections.singletonList(event)));
            IMRPEnvProvider worker = MRPCalcManager.getContext(master.getMRPContextId());
            // The worker's context is a different object, built from the same run log number as
            // the master's.
            assertNotSame(master, worker);
            assertEquals(master.getRunLogNumber(), worker.getRunLogNumber());
            // The rows the worker queried are counted under the master's context too: the 3 rows
            // of model 9001.
            assertEquals(3, TestInputs.cachedRowCount(master, "9001"));
            // Once the master ends the run, the worker releases the context it built, in either mode.
            MRPCalcStateManager.setMasterTerminated(master.getMRPContextId());
            // The worker releases its context asynchronously, so the check polls at most 50 times,
            // 100 ms apart, which gives it about 5 seconds.
            for (int i = 0; i < 50 && MRPCalcManager.getContext(master.getMRPContextId()) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(MRPCalcManager.getContext(master.getMRPContextId()));
        }
    }

    @Test(timeout = 30000)
    public void mqMultiThreadModeResolvesOnThePool() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("config").put("MULTI_THREAD_ENABLED", true);
        // With a pool of 2 threads, the mq run must cache the same counts that runExample asserts.
        input.getJSONObject("config").put("MRP_THREAD_COUNT", 2);
        runExample(input, true);
    }

    @Test(timeout = 30000)
    public void modelWithoutRowsCachesNone() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // A supply model over msplan_matplanscop that maps only the material field. The example
        // has no rows for it.
        JSONObject emptyModel = JSONObject.parseObject("{\"id\": 9010, \"number\": \"SUP-EMPTY\", \"entity\": \"msplan_matplanscop\","
                + " \"entryentity\": [{\"mrpfield\": \"material\", \"srcfield\": \"entrymatplanscop.material\"}]}");
        input.getJSONObject("entities").getJSONArray("mrp_resource_dataconfig").add(emptyModel);
        input.getJSONObject("plan").getJSONArray("supplymodels").add(9010);
        MRPCalcRunner runner = TestInputs.runner(input, false);
        assertTrue(runner.run());
        // A model with no rows records a count of 0.
        assertEquals(0, TestInputs.cachedRowCount(runner.getContext(), "9010"));
    }

    @Test(timeout = 30000)
    public void mqRunWithoutCalculationOnTheMasterEndsAsFailed() throws InterruptedException {
        for (boolean multiThread : new boolean[]{false, true}) {
            JSONObject input = TestInputs.example();
            // Turning off calculation on the main instance makes the mq run end as failed, in both
            // threading modes.
            input.getJSONObject("config").put("MAIN_INST_CALC_ENABLED", false);
            input.getJSONObject("config").put("MULTI_THREAD_ENABLED", multiThread);
            MRPCalcRunner runner = TestInputs.runner(input, true);
            assertFalse(runner.run());
            // The failed run leaves no row count cached for model 9001.
            assertNull(MRPCacheManager.getInst().getData(runner.getContext(), MRPRuntimeConsts.getQueryModelRowCountKey("9001")));
        }
    }

    @Test(timeout = 30000)
    public void failingResolverIsReportedAndTheRunEnds() throws InterruptedException {
        for (boolean mq : new boolean[]{false, true}) {
            JSONObject input = TestInputs.example();
            // Model 9999 is not among the example's data configs, so resolving it fails.
            input.getJSONObject("plan").getJSONArray("supplymodels").add(9999);
            MRPCalcRunner runner = TestInputs.runner(input, mq);
            assertFalse(runner.run());
            IMRPEventManager manager = runner.getContext().getMQManager();
            assertTrue(manager.isFailed());
            // The failure is recorded on the event manager with a message naming the missing
            // config, and the message is used as the assertion text.
            assertTrue(manager.getErrMsg(), manager.getErrMsg().contains("mrp_resource_dataconfig 9999 does not exist"));
            assertNotNull(manager.getErrStack());
        }
    }
}
