package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/** RM-300 kept at a reorder point of 50 in lots of 10: a sales order of 40 uses its stock of 20 and 20 of its purchase order of 30. */
public class MRPInventoryPlanStepTest {

    /**
     * Both INV_LEVEL_CALC and the plan's isreorderpoint are switched on, and RM-300 (1003) gets a
     * reorder point of 50 in org 100 with a lot of 10.
     */
    private static JSONObject input() {
        JSONObject input = TestInputs.example();
        input.getJSONObject("config").put("INV_LEVEL_CALC", true);
        input.getJSONObject("plan").put("isreorderpoint", true);
        TestInputs.addRows(input, "msplan_invlevel", "[{\"id\": 8301, \"org\": 100, \"material\": 1003, \"plantype\": \"REORDER\","
                + " \"reorder\": 50, \"ecobatch\": 10}]");
        TestInputs.addRows(input, "sal_order", "[{\"id\": 5003, \"billno\": \"SO-003\", \"org\": 100, \"entryentity\": ["
                + "{\"material\": 1003, \"unit\": 10, \"qty\": 40, \"deliverydate\": \"2026-12-28\"}]}]");
        return input;
    }

    private static IMRPEnvProvider planned() throws InterruptedException {
        // The inventory plan runs on the mappings the balance made, so the balance step must run
        // first.
        IMRPEnvProvider ctx = TestInputs.readyToBalance(input(), "1003");
        new MRPMDataBalanceStep(ctx).execute();
        new MRPInventoryPlanStep(ctx).execute();
        return ctx;
    }

    @Test(timeout = 30000)
    public void reorderPointOrdersWhatTheStockLacksAndHoldsTheLeftSupply() throws InterruptedException {
        IMRPEnvProvider ctx = planned();
        BigDecimal ordered = BigDecimal.ZERO;
        int held = 0;
        for (RSMapping m : ctx.calcBalanceDetails().getMappings()) {
            // Only requirements added by the inventory plan carry an inventory-level bill number,
            // and each one is a single lot of 10 left short.
            if (m.getRequire().getValue(RequireField.__INVLEVEL_BILLNUMBER__.getName()) != null) {
                assertEquals(MatchType.LESS, m.getMt());
                assertEquals(0, BigDecimal.TEN.compareTo(m.getrQty()));
                ordered = ordered.add(m.getrQty());
            }
            for (RowData s : m.getSupplys()) {
                // Exception "98" marks supply held for the stock level rather than used by a
                // requirement.
                if ("98".equals(s.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()))) {
                    held++;
                    assertTrue((Boolean) s.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()));
                }
            }
        }
        // The 10 left of the purchase order are held for the stock level, and plan orders of one lot each, 50 in
        // all, bring it back above the reorder point.
        assertEquals(1, held);
        // A total of 50 means five requirements of one lot each.
        assertEquals(0, BigDecimal.valueOf(50).compareTo(ordered));
    }

    /**
     * In a whole run each plan order of RM-300 is one lot of 10, also one whose lot the sales orders take a share of,
     * and is dated by its lead time of 5 days.
     */
    @Test(timeout = 60000)
    public void inventoryLevelPlanOrdersAreWholeLotsDatedByTheLeadTime() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.run(input());
        int orders = 0;
        // The counter is bumped in the loop's update part, so it counts every plan order the
        // iterator yields.
        for (Iterator<Map<String, Object>> it = MRPCacheManager.getInst().getPlanOrders(ctx, "1003"); it.hasNext(); orders++) {
            Map<String, Object> po = it.next();
            assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) po.get("qty")));
            // The order must span exactly the lead time: 5 × 86,400,000 ms = 432,000,000 ms from
            // start to end.
            assertEquals(TimeUnit.DAYS.toMillis(5), MRPUtil.convert(po.get("enddate"), 0L) - MRPUtil.convert(po.get("startdate"), 0L));
        }
        // This guards against the loop passing with no plan orders at all.
        assertTrue(orders > 0);
    }

    /** SA-200, made by BOM 4002 of 3 RM-300, kept at 10 in lots of 10: a lot its requirements share keeps its BOM and RM-300 entry. */
    @Test(timeout = 60000)
    public void sharedLotOfAMadeMaterialKeepsItsBomEntry() throws InterruptedException {
        JSONObject input = input();
        // SA-200 (1002) gets its own reorder level of 10 in lots of 10, on top of RM-300's.
        TestInputs.addRows(input, "msplan_invlevel", "[{\"id\": 8302, \"org\": 100, \"material\": 1002, \"plantype\": \"REORDER\","
                + " \"reorder\": 10, \"ecobatch\": 10}]");
        IMRPEnvProvider ctx = TestInputs.run(input);
        int orders = 0;
        for (Iterator<Map<String, Object>> it = MRPCacheManager.getInst().getPlanOrders(ctx, "1002"); it.hasNext(); orders++) {
            Map<String, Object> po = it.next();
            // The convert call defaults to 0, so a plan order with no BOM fails the check instead
            // of throwing.
            assertEquals(4002L, (long) MRPUtil.convert(po.get("bomid"), 0L));
            // The single entry is the RM-300 line of BOM 4002.
            assertEquals(1, ((List<?>) po.get("entryentity")).size());
        }
        assertEquals(4, orders);
    }
}
