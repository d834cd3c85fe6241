package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * The balance of each material, level by level, as the runner sends it to the workers. Example (plan date
 * 2026-12-14, every day a work day): FG-100 (1001) is made of 2 SA-200 (1002) in 3 days, SA-200 of 3 RM-300 (1003)
 * in 2 days, RM-300 is bought in 5 days.
 */
public class MRPDataBalanceResolverTest {

    /** The material's cached plan orders as "qty start end". */
    private static List<String> orders(IMRPEnvProvider ctx, String materialId) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> orders = new ArrayList<>();
        for (Iterator<Map<String, Object>> it = MRPCacheManager.getInst().getPlanOrders(ctx, materialId); it.hasNext(); ) {
            Map<String, Object> po = it.next();
            orders.add(MRPUtil.convert(po.get("qty"), BigDecimal.ZERO).stripTrailingZeros().toPlainString() + " "
                    + day.format(new Date(MRPUtil.convert(po.get("startdate"), 0L))) + " " + day.format(new Date(MRPUtil.convert(po.get("enddate"), 0L))));
        }
        return orders;
    }

    /**
     * FG-100: sales of 10 on 12-28 less the 3 in stock and 5 on 01-11 give orders of 7 (12-25 to 12-28) and 5
     * (01-08 to 01-11). SA-200 needs 2 x 7 = 14 on 12-25, its own sale of 4 on 01-04 and 2 x 5 = 10 on 01-08:
     * orders 14 (12-23 to 12-25), 4 (01-02 to 01-04), 10 (01-06 to 01-08). RM-300 needs 3 x 14 = 42 on 12-23, 12
     * on 01-02 and 30 on 01-06: the 20 in stock and the purchase order of 30 (brought forward) cover 42 and 8 of
     * the 12; orders 4 (12-28 to 01-02) and 30 (01-01 to 01-06).
     */
    @Test(timeout = 60000)
    public void exampleGivesTheHandCalculatedPlanOrders() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.run(TestInputs.example());
        assertEquals(Arrays.asList("7 2026-12-25 2026-12-28", "5 2027-01-08 2027-01-11"), orders(ctx, "1001"));
        assertEquals(Arrays.asList("14 2026-12-23 2026-12-25", "4 2027-01-02 2027-01-04", "10 2027-01-06 2027-01-08"), orders(ctx, "1002"));
        assertEquals(Arrays.asList("4 2026-12-28 2027-01-02", "30 2027-01-01 2027-01-06"), orders(ctx, "1003"));
    }

    /** Surplus adjustment maps the same-period supplies first and the rest later: each shortfall is planned once. */
    @Test(timeout = 60000)
    public void surplusAdjustPlansEachShortfallOnce() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("config").put("MRP_BALANCE_TYPE", "SURPLUS_ADJUST");
        assertEquals(Arrays.asList("7 2026-12-25 2026-12-28", "5 2027-01-08 2027-01-11"), orders(TestInputs.run(input), "1001"));
    }

    /** FG-100 in fixed lots of 10: 7 takes a lot, whose 3 left over serve 3 of the 5, and 2 take another lot. */
    @Test(timeout = 60000)
    public void fixedLotPolicyOrdersWholeLots() throws InterruptedException {
        JSONObject input = TestInputs.example();
        TestInputs.setPlanInfo(input, 1001, "{\"batchpolicy\": \"B\", \"lotincrement\": 10}");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals(Arrays.asList("10 2026-12-25 2026-12-28", "10 2027-01-08 2027-01-11"), orders(ctx, "1001"));
        assertEquals(Arrays.asList("20 2026-12-23 2026-12-25", "4 2027-01-02 2027-01-04", "20 2027-01-06 2027-01-08"), orders(ctx, "1002"));
    }

    /** FG-100 in cycles of 30 days from its first demand: 7 on 12-28 and 5 on 01-11 are one order of 12. */
    @Test(timeout = 60000)
    public void cyclePolicyMergesAPeriodIntoOneOrder() throws InterruptedException {
        JSONObject input = TestInputs.example();
        TestInputs.setPlanInfo(input, 1001, "{\"batchpolicy\": \"C\", \"fixedperiod\": 30}");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals(Arrays.asList("12 2026-12-25 2026-12-28"), orders(ctx, "1001"));
        assertEquals(Arrays.asList("24 2026-12-23 2026-12-25", "4 2027-01-02 2027-01-04"), orders(ctx, "1002"));
    }

    /**
     * RM-300 bought 60:40 from suppliers 801 and 802: the 4 short on 01-02 give 2.4 and 1.6; of the 30 on 01-06
     * each gets what brings its total to its share of 34: 18 and 12.
     */
    @Test(timeout = 60000)
    public void purchaseQuotaSplitsOrdersBySupplier() throws InterruptedException {
        JSONObject input = TestInputs.example();
        TestInputs.addRows(input, "mrp_purchasequota", "[{\"id\": 7001, \"number\": \"Q1\", \"org\": 100, \"material\": 1003,"
                + " \"entryentity\": [{\"supplier\": 801, \"ratio\": 60}, {\"supplier\": 802, \"ratio\": 40}]}]");
        assertEquals(Arrays.asList("801: 18", "801: 2.4", "802: 1.6", "802: 12"), bySupplier(TestInputs.run(input)));
        // In dynamic cycles of 2 demands the 30 on 01-06 joins the cycle of the 4 on 01-02: 34 split 20.4 and 13.6.
        TestInputs.setPlanInfo(input, 1003, "{\"batchpolicy\": \"C\", \"dynamiccycle\": 2}");
        assertEquals(Arrays.asList("801: 20.4", "802: 13.6"), bySupplier(TestInputs.run(input)));
    }

    /** RM-300's cached plan orders as "supplier: qty", sorted. */
    private static List<String> bySupplier(IMRPEnvProvider ctx) {
        List<String> bySupplier = new ArrayList<>();
        for (Iterator<Map<String, Object>> it = MRPCacheManager.getInst().getPlanOrders(ctx, "1003"); it.hasNext(); ) {
            Map<String, Object> po = it.next();
            bySupplier.add(po.get("supplier") + ": " + MRPUtil.convert(po.get("qty"), BigDecimal.ZERO).stripTrailingZeros().toPlainString());
        }
        bySupplier.sort(null);
        return bySupplier;
    }

    /** FG-100 loses 20 %: its orders are 7 / 0.8 = 8.75 and 6.25; SA-200 loses nothing and needs 2 x each. */
    @Test(timeout = 60000)
    public void yieldGrossesUpEachMaterialByItsOwnLossRate() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("isyield", true);
        TestInputs.setPlanInfo(input, 1001, "{\"lossrate\": 20}");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals(Arrays.asList("8.75 2026-12-25 2026-12-28", "6.25 2027-01-08 2027-01-11"), orders(ctx, "1001"));
        assertEquals(Arrays.asList("17.5 2026-12-23 2026-12-25", "4 2027-01-02 2027-01-04", "12.5 2027-01-06 2027-01-08"), orders(ctx, "1002"));
    }

    @Test(timeout = 60000)
    public void requirementCoveredByStockMakesNoPlanOrder() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("entities").getJSONArray("inv_stock").getJSONObject(0).put("qty", 15);
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertTrue(orders(ctx, "1001").isEmpty());
        assertEquals(Arrays.asList("4 2027-01-02 2027-01-04"), orders(ctx, "1002"));
    }

    /**
     * Plan scopes and reorder points on: RM-400 (1004), 12 in stock in warehouse 700 and no requirement, has a
     * reorder point of 30 in the plan scope of that warehouse.
     */
    private static IMRPEnvProvider runWithPlanScope(boolean enabled) throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").fluentPut("isenableplanscope", true).put("isreorderpoint", true);
        TestInputs.addRows(input, "mpdm_materialplan", "[{\"id\": 1104, \"masterid\": 1004, \"createorg\": 100, \"planmode\": \"A\","
                + " \"materialattr\": 10040, \"plan_strategy\": 1, \"fixedleaddays\": 2}]");
        TestInputs.addRows(input, "inv_stock", "[{\"id\": 6003, \"org\": 100, \"warehouse\": 700, \"material\": 1004, \"unit\": 10, \"qty\": 12}]");
        TestInputs.addRows(input, "msplan_planscope", "[{\"id\": 9501, \"org\": 100, \"warehouse\": 700}]");
        TestInputs.addRows(input, "msplan_matplanscop", "[{\"id\": 9601, \"planscope\": 9501, \"entrymatplanscop\": [{\"material\": 1004,"
                + " \"plantype\": \"C\", \"reorderpoint\": 30, \"enable\": " + enabled + "}]}]");
        return TestInputs.run(input);
    }

    /** The scope's requirement of 30 less the 12 in stock: 18. */
    @Test(timeout = 60000)
    public void planScopeReorderPointPlansTheShortfall() throws InterruptedException {
        assertEquals(Arrays.asList("18 2026-12-12 2026-12-14"), orders(runWithPlanScope(true), "1004"));
    }

    @Test(timeout = 60000)
    public void disabledPlanScopeGivesNoRequirement() throws InterruptedException {
        assertTrue(orders(runWithPlanScope(false), "1004").isEmpty());
    }

    /** Below level 0 no priority is worked out: SA-200's own sale of 4 still takes its place by priority. */
    @Test(timeout = 60000)
    public void requirementsWithoutAPriorityAreBalancedByPriority() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("prioritylevelapplytype", "DYNAMIC");
        input.getJSONObject("plan").put("prioritylevelcalcmode", "NONE");
        assertTrue(orders(TestInputs.run(input), "1002").contains("4 2027-01-02 2027-01-04"));
    }

    /**
     * The example with RM-400 (1004) as RM-300's substitute in SA-200's BOM (replace plan 77, priority 1), of which
     * the given quantity is on hand, and "isreplace".
     */
    private static JSONObject withSubstitute(int stock) {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("isreplace", true);
        TestInputs.mapReplaceFields(input);
        JSONArray entries = input.getJSONObject("entities").getJSONArray("mfg_bom").getJSONObject(1).getJSONArray("entryentity");
        entries.getJSONObject(0).fluentPut("replaceplan", 77).put("isreplaceplanmm", true);
        entries.add(JSON.parseObject("{childmaterial: 1004, unit: 10, qty: 3, qtynumerator: 3, qtydenominator: 1, replaceplan: 77, isreplace: true, replacepriority: 1}"));
        TestInputs.addRows(input, "mpdm_materialplan", "[{id: 1104, masterid: 1004, createorg: 100, planmode: 'A', materialattr: 10040, plan_strategy: 1, fixedleaddays: 5}]");
        TestInputs.addRows(input, "inv_stock", "[{id: 6004, org: 100, warehouse: 700, material: 1004, unit: 10, qty: " + stock + "}]");
        return input;
    }

    /** RM-300 and its substitute are balanced in one event of RM-300 at their level; RM-400 is not balanced alone. */
    @Test(timeout = 60000)
    public void mainMaterialAndItsSubstitutesAreBalancedInOneEvent() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.run(withSubstitute(34));
        List<String> balanced = new ArrayList<>();
        for (MRPEvent reply : ((MRPEventManager) ctx.getMQManager()).getReplies()) {
            if (reply instanceof MRPDataBalanceEvent) {
                balanced.add(reply.getParam(MultiThreadCacheKey.KEY_LLC) + " " + reply.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID)
                        + " " + reply.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP));
            }
        }
        assertEquals(Arrays.asList("0 1001 null", "1 1002 null", "2 1003 [\"1003\",\"1004\"]"), balanced);
    }

    /**
     * RM-300 is short 4 on 01-02 and 30 on 01-06 (see above): the 34 RM-400 on hand cover it, in the default
     * balance and in the extended one with receive adjustment.
     */
    @Test(timeout = 60000)
    public void substituteCoversTheMainMaterialsShortfall() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.run(withSubstitute(34));
        assertEquals(Arrays.asList(), orders(ctx, "1003"));
        assertEquals(Arrays.asList(), orders(ctx, "1004"));
        JSONObject input = withSubstitute(34);
        input.getJSONObject("config").fluentPut("EXTENDED_BALANCE_ENABLED", true).put("MRP_BALANCE_TYPE", "RECEIVE_ADJUST");
        ctx = TestInputs.run(input);
        assertEquals(Arrays.asList(), orders(ctx, "1003"));
        assertEquals(Arrays.asList(), orders(ctx, "1004"));
    }

    /**
     * With 10 RM-400 the extended balance leaves RM-300 short 84 - 20 - 30 - 10 = 24 on 01-06, planned once; the
     * RM-300 of org 200 serves no requirement of org 100.
     */
    @Test(timeout = 60000)
    public void extendedBalancePlansAReplacementShortfallOnce() throws InterruptedException {
        JSONObject input = withSubstitute(10);
        input.getJSONObject("config").fluentPut("EXTENDED_BALANCE_ENABLED", true).put("MRP_BALANCE_TYPE", "RECEIVE_ADJUST");
        TestInputs.addRows(input, "inv_stock", "[{id: 6005, org: 200, warehouse: 701, material: 1003, unit: 10, qty: 4}]");
        assertEquals(Arrays.asList("24 2027-01-01 2027-01-06"), orders(TestInputs.run(input), "1003"));
    }

    private static MRPEvent balanceEvent(IMRPEnvProvider ctx, String materialId) {
        MRPEvent event = new MRPDataBalanceEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, "");
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        event.setParam(MultiThreadCacheKey.KEY_LLC, 0);
        return event;
    }

    @Test(timeout = 60000)
    public void materialWithoutRowsReturnsWithoutWork() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        MRPEvent event = balanceEvent(ctx, "4711");
        new MRPDataBalanceResolver().execute(event, ctx);
        assertEquals(0, event.getParam(MultiThreadCacheKey.KEY_REPLY_RC));
        assertEquals(0, event.getParam(MultiThreadCacheKey.KEY_REPLY_SC));
        assertNull(event.getParam(MultiThreadCacheKey.KEY_DETAILS));
        assertFalse(MRPCacheManager.getInst().getPlanOrders(ctx, "4711").hasNext());
    }

    /** The resolver, keeping the result of its balance step and the hooks its dependent-requirement step called. */
    private static class Probe extends MRPDataBalanceResolver {
        private MRPDataBalanceResult balanceResult;
        private final Set<String> dependentHooks = new HashSet<>();

        @Override
        protected MRPDataBalanceResult executeBalanceStep() {
            return balanceResult = super.executeBalanceStep();
        }

        @Override
        protected void executeDependentCalcStep() {
            ctx.setMRPCalcNetDemandPlugin((IMRPCalcNetDemandPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IMRPCalcNetDemandPlugin.class}, (proxy, method, args) -> {
                        dependentHooks.add(method.getName());
                        return null;
                    }));
            super.executeDependentCalcStep();
            ctx.setMRPCalcNetDemandPlugin(null);
        }
    }

    private static Probe balanced(JSONObject input) throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(input);
        ctx.restoreBOM();
        Probe probe = new Probe();
        probe.execute(balanceEvent(ctx, "1001"), ctx);
        assertEquals(Arrays.asList("7 2026-12-25 2026-12-28", "5 2027-01-08 2027-01-11"), orders(ctx, "1001"));
        return probe;
    }

    /** Only the extended dependent-requirement step calls the hook after the order dates. */
    @Test(timeout = 60000)
    public void extendedStepsSettingChoosesTheExtendedBalanceAndDependentSteps() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("config").put("MRP_BALANCE_TYPE", "RECEIVE_ADJUST");
        Probe plain = balanced(input);
        assertSame(MRPDataBalanceResult.class, plain.balanceResult.getClass());
        assertFalse(plain.dependentHooks.contains("afterCalcOrderDate"));
        input = TestInputs.example();
        input.getJSONObject("config").put("MRP_BALANCE_TYPE", "SURPLUS_ADJUST");
        input.getJSONObject("config").put("EXTENDED_BALANCE_ENABLED", true);
        Probe extended = balanced(input);
        assertTrue(extended.balanceResult instanceof MRPDataBalanceNewResult);
        assertTrue(extended.dependentHooks.contains("afterCalcOrderDate"));
    }

    /**
     * An earlier weak reservation of the 3 FG-100 in stock (6001) for SO-001's line: the sale takes the stock, and
     * the balance deducts the 3 from the reservation and records them as used (plan "ocpweakreserve").
     */
    @Test(timeout = 60000)
    public void earlierReservationIsDeducted() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("isreserve", true);
        input.getJSONObject("plan").put("ocpweakreserve", "1");
        input.getJSONObject("entities").getJSONArray("sal_order").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("id", 50011);
        TestInputs.addRows(input, "msmod_reserve_record", "[{\"bill_id\": 5001, \"billentry_id\": 50011, \"bal_id\": 6001, "
                + "\"bal_entryid\": 6001, \"s_materiel\": 1001, \"base_qty\": 3, \"isweak\": true}]");
        IMRPEnvProvider ctx = TestInputs.run(input);
        assertEquals(0, new BigDecimal(3).compareTo(new BigDecimal(MRPCacheManager.getInst().getSubData(ctx, "reserve_record",
                MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), "5001-50011\u00016001-6001")))));
    }

    /** The 3 FG-100 in stock are strongly reserved for SO-002's line: it takes them, SO-001 gets an order of all 10. */
    @Test(timeout = 60000)
    public void stockStronglyReservedForALaterSaleServesThatSale() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("isreserve", true);
        input.getJSONObject("entities").getJSONArray("sal_order").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).put("id", 50021);
        TestInputs.addRows(input, "msmod_reserve_record", "[{\"bill_id\": 5002, \"billentry_id\": 50021, \"bal_id\": 6001, "
                + "\"bal_entryid\": 6001, \"s_materiel\": 1001, \"base_qty\": 3}]");
        assertEquals(Arrays.asList("10 2026-12-25 2026-12-28", "2 2027-01-08 2027-01-11"), orders(TestInputs.run(input), "1001"));
    }
}
