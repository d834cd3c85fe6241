/*
 * Checks the complete-set calculation on the kit example in two ways: by running the
 * work-in-process resolver directly on a queried context, and by running the whole pipeline with
 * TestInputs.run. After a full run, each material's result is read from the cache as a JSON array
 * holding one entry per requirement, with billno and completeqty, in the order the requirements
 * were worked. Most tests edit the example's JSON input before the run: plan flags, BOM entries or
 * extra rows. The last test builds a CPSRequireStatNode by hand over a cloned environment and
 * checks rollback and finish against a shared supply-consumption map.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPCPSWIPEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The complete-set example: KIT-100 (2001) needs 2 PART-A (2002) and 1 PART-B (2003); 14 PART-A and 20 PART-B are on
 * hand, and a purchase order of 5 PART-B is due; the sales order SO-101 wants 10 kits and the production order MO-1
 * of 3 kits is in process.
 */
public class CPSResolverTest {

    /**
     * Builds a work-in-process event bound to this context's id that names one material and the
     * entity pom_mftorder, so the resolver handles only that material's production orders.
     */
    private static MRPEvent wipEvent(IMRPEnvProvider ctx, String materialId) {
        MRPEvent event = new MRPCPSWIPEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, "");
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        event.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, "pom_mftorder");
        return event;
    }

    @Test(timeout = 60000)
    public void workInProcessOrderOfTheBillTypeBecomesARequirement() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.cpsExample());
        // The resolver runs once for the kit 2001 and once for PART-B 2003, which has no
        // production order in the example.
        new CPSWIPSupply2RequireResolver().execute(wipEvent(ctx, "2001"), ctx);
        new CPSWIPSupply2RequireResolver().execute(wipEvent(ctx, "2003"), ctx);
        // Loads the cached requirement group of 2001 into ctx.requireDatas(); row 0 is SO-101 and
        // row 1 the requirement made from MO-1.
        TestInputs.restoreRequires(ctx, "2001");
        assertEquals(2, (int) ctx.requireDatas().size());
        RequireRowData wip = ctx.requireDatas().fetchRow(1);
        assertEquals("MO-1", wip.getValue(RequireField.BILLNUMBER.getName()));
        assertEquals(Boolean.TRUE, wip.getValue(RequireField.__ISONWORK__.getName()));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 3
        // and 3.00 would differ.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) wip.getValue(RequireField.QTY.getName())));
        // PART-B gets no requirement group, and its supply group keeps two rows: the stock and the
        // purchase order.
        assertNull(MRPCacheManager.getInst().getSubDataMap(ctx, "require-2003"));
        assertEquals(2, TestInputs.groupRows(ctx, "supply-2003").size());
    }

    /**
     * Parses the cached complete-set result of a material, stored under getCPSResultKey, and
     * returns entry i.
     */
    private static JSONObject result(IMRPEnvProvider ctx, String materialId, int i) {
        return JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCPSResultKey(materialId))).getJSONObject(i);
    }

    /** SO-101 needs 20 PART-A for 10 kits; the 14 on hand make 7. MO-1 then finds no PART-A left. */
    @Test(timeout = 60000)
    public void runnerCompletesWhatTheScarcestPartAllows() throws InterruptedException {
        // SO-101's 10 kits need 10 x 2 = 20 PART-A, but only 14 are on hand, so 14 / 2 = 7 kits.
        // PART-B is not the limit, because 10 are needed and 20 + 5 are available. MO-1's 3 kits
        // then need 6 PART-A and find 0.
        IMRPEnvProvider ctx = TestInputs.run(TestInputs.cpsExample());
        assertEquals("SO-101", result(ctx, "2001", 0).getString("billno"));
        assertEquals(0, new BigDecimal(7).compareTo(result(ctx, "2001", 0).getBigDecimal("completeqty")));
        assertEquals("MO-1", result(ctx, "2001", 1).getString("billno"));
        assertEquals(0, BigDecimal.ZERO.compareTo(result(ctx, "2001", 1).getBigDecimal("completeqty")));
    }

    /** KIT-200 (2004) takes 1 PART-A too: SO-101 used up the 14 on hand before it, so SO-102 completes nothing. */
    @Test(timeout = 60000)
    public void partSharedByTwoKitsIsPromisedOnce() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        TestInputs.addRows(input, "mpdm_materialplan", "[{id: 2104, masterid: 2004, createorg: 100, planmode: 'A', materialattr: 10030, plan_strategy: 1}]");
        // KIT-200's BOM takes 1 PART-A per kit.
        TestInputs.addRows(input, "mfg_bom", "[{id: 4102, org: 100, material: 2004, unit: 10, entryentity: [{childmaterial: 2002, unit: 10, qty: 1, qtynumerator: 1, qtydenominator: 1, qtytype: 'A'}]}]");
        TestInputs.addRows(input, "sal_order", "[{id: 5102, billno: 'SO-102', org: 100, entryentity: [{material: 2004, unit: 10, qty: 1, deliverydate: '2026-12-28'}]}]");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals("SO-102", result(ctx, "2004", 0).getString("billno"));
        assertEquals(0, BigDecimal.ZERO.compareTo(result(ctx, "2004", 0).getBigDecimal("completeqty")));
    }

    /** PART-A is made, and its order MO-2 is in work: the calculation of SO-101 reaches it; MO-2 is worked out after. */
    @Test(timeout = 60000)
    public void runWithASubAssemblyInWork() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        TestInputs.setPlanInfo(input, 2002, "{materialattr: 10030}");
        // MO-2 is a work-in-process order for 2 PART-A, so PART-A's own result list starts with
        // it.
        TestInputs.addRows(input, "pom_mftorder", "[{id: 8102, billno: 'MO-2', org: 100, material: 2002, unit: 10, qty: 2, enddate: '2026-12-20', isonwork: true}]");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals("MO-2", result(ctx, "2002", 0).getString("billno"));
    }

    /** The work-in-process parameter of the events is the select-bill switch: planning selected materials keeps MO-1. */
    @Test(timeout = 60000)
    public void selectedMaterialsKeepTheWorkInProcessOrders() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        // The only change from the base example is the select-material switch; entry 1 of the
        // kit's result must still be MO-1.
        input.getJSONObject("plan").put("isselectmaterialplan", true);
        assertEquals("MO-1", result(TestInputs.run(input), "2001", 1).getString("billno"));
    }

    /** The BOM marks PART-B a key part; with "iskeypart" only it counts, and the 20 on hand cover SO-101 and MO-1. */
    @Test(timeout = 60000)
    public void onlyTheKeyPartsOfTheBomAreChecked() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        input.getJSONObject("plan").put("iskeypart", true);
        JSONObject entities = input.getJSONObject("entities");
        // Adds to entry 3 of the data config a mapping from the BOM entry's iskeypart to
        // __IS_KEY_MATERIAL__, so the flag set below reaches the BOM data.
        entities.getJSONArray("mrp_resource_dataconfig").getJSONObject(3).getJSONArray("entryentity")
                .add(JSON.parseObject("{mrpfield: '__IS_KEY_MATERIAL__', srcfield: 'entryentity.iskeypart'}"));
        // BOM entry 1 is PART-B, and only it is marked.
        entities.getJSONArray("mfg_bom").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).put("iskeypart", true);
        IMRPEnvProvider ctx = TestInputs.run(input);
        // Only PART-B is counted: 10 for SO-101 plus 3 for MO-1 is 13, which fits within the 20 on
        // hand. The PART-A shortage no longer limits either order.
        assertEquals(0, BigDecimal.TEN.compareTo(result(ctx, "2001", 0).getBigDecimal("completeqty")));
        assertEquals(0, new BigDecimal(3).compareTo(result(ctx, "2001", 1).getBigDecimal("completeqty")));
    }

    /**
     * PART-B, 2 a kit, as PART-A's substitute (replace plan 88): SO-101's 10 kits take the 14 PART-A and 6 PART-B, or
     * 20 PART-B, and MO-1's 3 kits the 6 left of the other.
     */
    @Test(timeout = 60000)
    public void substituteCoversTheMainMaterialsShortfall() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        input.getJSONObject("plan").put("isreplace", true);
        TestInputs.mapReplaceFields(input);
        JSONArray entries = input.getJSONObject("entities").getJSONArray("mfg_bom").getJSONObject(0).getJSONArray("entryentity");
        // The PART-A entry becomes the main material of replace plan 88.
        entries.getJSONObject(0).fluentPut("replaceplan", 88).fluentPut("isreplaceplanmm", true).put("replacestra", "1001");
        // The PART-B entry joins plan 88 as a substitute at priority 1, with qty and qtynumerator
        // both set to 2, so one kit takes 2 PART-B.
        entries.getJSONObject(1).fluentPut("qty", 2).fluentPut("qtynumerator", 2).fluentPut("replaceplan", 88).fluentPut("isreplace", true).put("replacepriority", 1);
        IMRPEnvProvider ctx = TestInputs.run(input);
        // Either way SO-101 gets 14 / 2 + 6 / 2 = 10 kits, or 20 / 2 = 10 kits, and the 6 parts
        // left of the other material give MO-1 its 3 kits.
        assertEquals(0, BigDecimal.TEN.compareTo(result(ctx, "2001", 0).getBigDecimal("completeqty")));
        assertEquals(0, new BigDecimal(3).compareTo(result(ctx, "2001", 1).getBigDecimal("completeqty")));
    }

    @Test(timeout = 60000)
    public void missingBomIsTagged() throws InterruptedException {
        JSONObject input = TestInputs.cpsExample();
        input.getJSONObject("plan").put("cpstype", "1");
        // An empty mfg_bom array leaves the kit with no BOM rows at all.
        input.getJSONObject("entities").put("mfg_bom", new JSONArray());
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals(0, BigDecimal.ZERO.compareTo(result(ctx, "2001", 0).getBigDecimal("completeqty")));
        // SO-101 still gets a result entry, but it completes nothing and carries an exception
        // number containing the asserted code.
        assertTrue(result(ctx, "2001", 0).getString("exceptionnumber").contains("30"));
    }

    /** SO-101's calculation, on the tables and the supply consumption given. */
    private static BigDecimal calc(KDCloudCPSEnv env, HashMap<Integer, CPSSupplyStatNode> used, CPSRequireStatNode[] node) {
        // Row 0 of the loaded requirements is SO-101.
        RequireRowData so = env.requireDatas().fetchRow(0);
        // The node is returned through the one-slot array so that the caller can call doRollback
        // or finish on the node the last call built.
        node[0] = new CPSRequireStatNode("t", 0, so, 0, -1, 0, 0);
        // Every map is new except used, which is shared across calls; it is the only state that
        // carries one calculation's consumption into the next.
        node[0].initialize(new HashMap<>(), new HashMap<>(), new HashMap<>(), used, new HashMap<>(), new HashMap<>(), new StringBuilder(), new HashMap<>());
        node[0].setDateUtil(new MRPMDependentReqNewStep(env));
        // Asks for SO-101's 10 kits and returns how many the supplies in env, less what used
        // already holds, can complete.
        return node[0].calcUsageStats(env, BigDecimal.TEN, BigDecimal.TEN, so, -1);
    }

    @Test(timeout = 60000)
    public void rollbackLeavesTheConsumptionAsBefore() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.cpsExample());
        ctx.restoreBOM();
        // The work happens on a clone cast to KDCloudCPSEnv, with the kit's requirements and both
        // parts' supplies loaded into it.
        KDCloudCPSEnv env = (KDCloudCPSEnv) MRPUtil.clone(ctx);
        TestInputs.restoreRequires(env, "2001");
        TestInputs.restoreSupplies(env, "2002");
        TestInputs.restoreSupplies(env, "2003");
        env.loadSupplyMaterialExtProps();
        env.loadRequireMaterialExtProps();
        // Supply-org quantities are computed for the requirements before any node calculates on
        // them.
        new MRPCalQty4SupplyOrg(env).calQty4SupplyOrg(env, env.requireDatas());
        HashMap<Integer, CPSSupplyStatNode> used = new HashMap<>();
        CPSRequireStatNode[] node = new CPSRequireStatNode[1];
        assertEquals(0, new BigDecimal(7).compareTo(calc(env, used, node)));
        // After rollback the same calculation must again give 7, so the first calculation left no
        // consumption in used.
        node[0].doRollback();
        assertEquals(0, new BigDecimal(7).compareTo(calc(env, used, node)));
        // finish commits the 7 kits, which is 14 PART-A, into used; the next calculation then
        // finds no PART-A and completes 0.
        node[0].finish(env, new BigDecimal(7));
        assertEquals(0, BigDecimal.ZERO.compareTo(calc(env, used, node)));
    }
}
