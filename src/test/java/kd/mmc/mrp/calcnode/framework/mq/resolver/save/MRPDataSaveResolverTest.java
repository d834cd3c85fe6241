/*
 * Checks the save stage. Full runs of the example are queried back from plan orders, calculation
 * details, simulation details, collaborative orders and reservation records. MRPDataSaveResolver
 * is also executed on its own over a queried context, after the cache has been filled by hand. In
 * those tests the event's model id chooses what is saved ("" for plan orders, "detail" or
 * "reserve"), and the count it saved is read back from the event.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** The save stage of the example, and the save resolver on its own as the runner sends it. */
public class MRPDataSaveResolverTest {

    /**
     * Turns each row into its requested fields joined by single spaces, so that whole rows can be
     * compared as strings. fields must have no spaces, because the names are split on commas
     * alone.
     */
    private static List<String> query(String entity, String fields, QFilter filter, String orderBy) {
        List<String> rows = new ArrayList<>();
        String[] names = fields.split(",");
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity, fields, new QFilter[]{filter}, orderBy)) {
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder();
                for (String name : names) {
                    Object v = row.get(name);
                    // A BigDecimal is stripped of trailing zeros and printed plain, so 14.000
                    // reads "14". Any other value is printed by its toString, and null as "null".
                    sb.append(sb.length() == 0 ? "" : " ").append(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** FG-100's orders of 7 and 5 need 2 x 7 and 2 x 5 SA-200. */
    @Test(timeout = 60000)
    public void planOrdersLandWithTheirEntries() throws InterruptedException {
        TestInputs.run(TestInputs.example());
        // Ordered by billno: the order of 7 has entry qty 2 x 7 = 14 of 1002, and the order of 5
        // has 2 x 5 = 10.
        assertEquals(Arrays.asList("7 1002 14", "5 1002 10"), query("mrp_planorder", "qty,entryentity.entrymaterial,entryentity.entryqty",
                new QFilter("material", "=", 1001L), "billno"));
        // A null filter and order read all plan orders, and the run makes seven.
        assertEquals(7, query("mrp_planorder", "billno", null, null).size());
    }

    /** RM-300's details: its three requirements, the stock and the purchase order that serve the first two. */
    @Test(timeout = 60000)
    public void detailsLandThroughTheInsertSql() throws InterruptedException {
        TestInputs.run(TestInputs.example());
        List<String> supplied = query("mrp_calcdetail", "entryentity.supplybillno,entryentity.supplyqty", new QFilter("entryentity.material", "=", 1003L), null);
        // RM-300 has five detail entries in all, two of which are supplied by PO-001, with 22 and
        // 8.
        assertEquals(5, supplied.size());
        assertTrue(supplied.toString(), supplied.containsAll(Arrays.asList("PO-001 22", "PO-001 8")));
    }

    /**
     * The run deletes the earlier unaudited plan and collaborative orders of its requiring or supply orgs with the
     * reservation held on them; the audited order stays unless the plan drops audited orders of its type, another
     * org's order stays.
     */
    @Test(timeout = 60000)
    public void earlierOrdersAreClearedByTheClearRules() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // OLD-1 is an order of org 100, OTHER-ORG one of org 200, and AUDITED has bill status C
        // and bill type T1.
        TestInputs.addRows(input, "mrp_planorder", "[{\"id\": 8001, \"billno\": \"OLD-1\", \"material\": 1001, \"org\": 100},"
                + " {\"id\": 8002, \"billno\": \"OTHER-ORG\", \"material\": 1001, \"org\": 200, \"proorpurorg\": 200},"
                + " {\"id\": 8003, \"billno\": \"AUDITED\", \"billstatus\": \"C\", \"billtype\": \"T1\", \"material\": 1001, \"org\": 100, \"proorpurorg\": 100,"
                + " \"startdate\": \"2026-12-01\", \"enddate\": \"2026-12-01\"}]");
        TestInputs.addRows(input, "mrp_collaborativeorder", "[{\"id\": 8004, \"material\": 1001, \"org\": 100, \"supplyorg\": 100}]");
        // The reservation is held on OLD-1, whose id is 8001.
        TestInputs.addRows(input, "msmod_reserve_record", "[{\"bal_obj\": \"mrp_planorder\", \"bal_id\": 8001, \"qty\": 5}]");
        TestInputs.run(input);
        QFilter earlier = new QFilter("billno", "in", Arrays.asList("OLD-1", "OTHER-ORG", "AUDITED"));
        // After the first run, OLD-1 is gone while AUDITED and OTHER-ORG stay, sorted by billno.
        assertEquals(Arrays.asList("AUDITED", "OTHER-ORG"), query("mrp_planorder", "billno", earlier, "billno"));
        assertTrue(query("mrp_collaborativeorder", "id", null, null).isEmpty());
        assertTrue(query("msmod_reserve_record", "id", null, null).isEmpty());
        // The same input is run again with audited orders of type T1 set to be dropped, and only
        // OTHER-ORG may then remain.
        input.getJSONObject("plan").fluentPut("isautodropplanbill", true).put("auditordertype", "T1");
        TestInputs.run(input);
        assertEquals(Collections.singletonList("OTHER-ORG"), query("mrp_planorder", "billno", earlier, null));
    }

    /** The setting is the number of tries: one try deletes the earlier order. */
    @Test(timeout = 60000)
    public void oneTryClears() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // The retry count is set to its smallest value of 1 try.
        input.getJSONObject("config").put("RETRY_CNT_BY_CLEAR_FAILURE", 1);
        TestInputs.addRows(input, "mrp_planorder", "[{\"id\": 8001, \"material\": 1001, \"org\": 100, \"proorpurorg\": 100,"
                + " \"startdate\": \"2026-12-01\", \"enddate\": \"2026-12-01\"}]");
        TestInputs.run(input);
        assertTrue(query("mrp_planorder", "id", new QFilter("id", "=", 8001L), null).isEmpty());
    }

    /** The saved details name the plan orders by the ids the balance gave them, which the orders keep. */
    @Test(timeout = 60000)
    public void savedPlanOrdersKeepTheirIds() throws InterruptedException {
        TestInputs.run(TestInputs.example());
        // Detail entries whose supply bill number starts with MRP- are the plan orders of this
        // run. Since both lists are formatted by query, their ids are compared as strings.
        List<String> links = query("mrp_calcdetail", "entryentity.supplybillid", new QFilter("entryentity.supplybillno", "like", "MRP-%"), null);
        assertEquals(7, links.size());
        assertTrue(links.toString(), query("mrp_planorder", "id", null, null).containsAll(links));
    }

    /** A run whose custom parameters hold simulationbillid saves its details as simulation details. */
    @Test(timeout = 60000)
    public void simulationDetailsLandInTheSimulationDetail() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("customparams", JSON.parseObject("{\"simulationbillid\": 1}"));
        TestInputs.run(input);
        // All 11 detail entries go to mrp_simulationdetail, and mrp_calcdetail stays empty.
        assertEquals(11, query("mrp_simulationdetail", "entryentity.material", null, null).size());
        assertTrue(query("mrp_calcdetail", "id", null, null).isEmpty());
    }

    private static MRPEvent saveEvent(IMRPEnvProvider ctx, String materialId, String method) {
        MRPEvent event = new MRPDataSaveEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, "");
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        // The model id parameter carries which kind of data the resolver saves for the material.
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, method);
        return event;
    }

    @Test(timeout = 60000)
    public void materialWithoutPlanOrdersSavesNone() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        // Material 4711 has no cached plan orders: the resolver sets no reply count and saves
        // nothing.
        MRPEvent event = saveEvent(ctx, "4711", "");
        new MRPDataSaveResolver().execute(event, ctx);
        assertNull(event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        assertTrue(query("mrp_planorder", "billno", null, null).isEmpty());
    }

    @Test(timeout = 60000)
    public void unknownDetailColumnIsSkipped() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        // The one cached detail row has a column that mrp_calcdetail lacks.
        MRPCacheManager.getInst().setMaterialDetails(ctx, "1001", JSON.parseObject("[{\"material\": 1001, \"demandqty\": 2, \"nosuchcolumn\": \"x\"}]",
                new com.alibaba.fastjson.TypeReference<List<java.util.Map<String, Object>>>() { }));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), "1001"), "1");
        // A saved, empty mrp_calcdetail head gives the resolver an id to attach the detail entries
        // to, which is passed as KEY_PO_HEAD_ID.
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("mrp_calcdetail");
        SaveServiceHelper.save(new DynamicObject[]{head});
        MRPEvent event = saveEvent(ctx, "1001", "detail");
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, head.getLong("id"));
        new MRPDataSaveResolver().execute(event, ctx);
        // One entry is saved with material and demandqty, and the unknown column is dropped
        // without an error.
        assertEquals(1, event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        assertEquals(Collections.singletonList("1001 2"), query("mrp_calcdetail", "entryentity.material,entryentity.demandqty",
                new QFilter("entryentity.material", "=", 1001L), null));
    }

    /** The reservation of a kept plan order is saved; that of a plan order whose reservations are removed is not. */
    @Test(timeout = 60000)
    public void reservesOfRemovedPlanOrdersAreNotSaved() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        // Two reservation rows are held on plan orders 5 and 6.
        MRPCacheManager.getInst().setReserveCache(ctx, "1001", JSON.parseObject("[{\"bal_obj\": \"mrp_planorder\", \"bal_id\": 5, \"qty\": 3, \"s_materiel\": 1001},"
                + " {\"bal_obj\": \"mrp_planorder\", \"bal_id\": 6, \"qty\": 4, \"s_materiel\": 1001}]",
                new com.alibaba.fastjson.TypeReference<List<java.util.Map<String, Object>>>() { }));
        // The removal list names orders as entity-id, so only the reservation on plan order 6 is
        // excluded.
        MRPCacheManager.getInst().putSubData(ctx, "reserve_record_po_removee", "1001", "[\"mrp_planorder-6\"]");
        MRPEvent event = saveEvent(ctx, "1001", "reserve");
        new MRPDataSaveResolver().execute(event, ctx);
        assertEquals(1, event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        // Only the reservation of plan order 5, with qty 3, reaches msmod_reserve_record.
        assertEquals(Collections.singletonList("5 3"), query("msmod_reserve_record", "bal_id,qty", null, null));
    }
}
