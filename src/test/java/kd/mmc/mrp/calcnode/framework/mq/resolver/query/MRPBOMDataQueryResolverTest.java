/*
 * Checks which BOM levels the query stage reads for a given plan scope. It does this by collecting
 * the parent ids of the rows cached under bom-0 after TestInputs.queried or run. The variants set
 * select-material or select-bill plan fields, or a config switch, on the shared example.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

/** The BOM query reads the BOM level by level from the materials the plan selects or requires. */
public class MRPBOMDataQueryResolverTest {

    /** The parents of the BOM rows the run's query stage read. */
    private static TreeSet<Long> parentsRead(IMRPEnvProvider ctx) {
        // The TreeSet makes the check independent of row order and duplicates; column 2 of each
        // cached row is taken as the parent id.
        TreeSet<Long> parents = new TreeSet<>();
        JSONArray rows = TestInputs.groupRows(ctx, "bom-0");
        for (int i = 0; i < rows.size(); i++) {
            parents.add(rows.getJSONArray(i).getLong(2));
        }
        // The cached row count recorded under 9004 must match the rows in bom-0.
        assertEquals(rows.size(), TestInputs.cachedRowCount(ctx, "9004"));
        return parents;
    }

    private static JSONObject example(String planFields) {
        JSONObject input = TestInputs.example();
        // putAll lays the given plan fields over the example's plan, replacing keys it already
        // has.
        input.getJSONObject("plan").putAll(JSON.parseObject(planFields));
        return input;
    }

    private static TreeSet<Long> set(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test(timeout = 30000)
    public void expandsFromTheSelectedMaterialsDownwards() throws InterruptedException {
        // Selecting 1002 reads only its own BOM, and 1001 gets no requirement group. Selecting
        // 1001 reads its BOM and then that of 1002 below it.
        IMRPEnvProvider ctx = TestInputs.queried(example("{\"isselectmaterialplan\": true, \"materials\": [1002]}"));
        assertEquals(set(1002L), parentsRead(ctx));
        assertNull(MRPCacheManager.getInst().getSubDataMap(ctx, "require-1001"));
        assertEquals(set(1001L, 1002L), parentsRead(TestInputs.queried(example("{\"isselectmaterialplan\": true, \"materials\": [1001]}"))));
    }

    /**
     * Only SO-002's SA-200 line is selected: it and the RM-300 below it are planned, nothing of FG-100. The earlier
     * order of that line is deleted, the one of SO-002's other line stays.
     */
    @Test(timeout = 60000)
    public void plansTheSelectedBillEntryAndWhatLiesBelow() throws InterruptedException {
        // selectbills maps 9001 to a list of [bill id, entry id] pairs; here the pair is SO-002's
        // bill 5002 and its second line.
        JSONObject input = example("{\"isselectbillplan\": true, \"selectbills\": {\"9001\": [[5002, 5022]]}}");
        JSONArray lines = input.getJSONObject("entities").getJSONArray("sal_order").getJSONObject(1).getJSONArray("entryentity");
        // The example's lines carry no ids, so both lines of SO-002 get them here, letting the
        // selection and the earlier orders name them.
        lines.getJSONObject(0).put("id", 5021);
        lines.getJSONObject(1).put("id", 5022);
        TestInputs.addRows(input, "mrp_planorder", "[{\"id\": 8001, \"billno\": \"OLD-SEL\", \"material\": 1002, \"org\": 100, \"demandbillid\": 5002, \"demandbillentryid\": 5022, \"startdate\": \"2026-12-20\", \"enddate\": \"2026-12-22\"},"
                + " {\"id\": 8002, \"billno\": \"OLD-OTHER\", \"material\": 1001, \"org\": 100, \"demandbillid\": 5002, \"demandbillentryid\": 5021, \"startdate\": \"2026-12-20\", \"enddate\": \"2026-12-22\"}]");
        IMRPEnvProvider ctx = TestInputs.run(input);
        try (DataSet old = QueryServiceHelper.queryDataSet("test", "mrp_planorder", "billno", new QFilter[]{new QFilter("billno", "like", "OLD-%")}, null)) {
            assertEquals("OLD-OTHER", old.next().getString("billno"));
            assertFalse(old.hasNext());
        }
        assertEquals(set(1002L), parentsRead(ctx));
        // RM-300 ends up with a single requirement, and no plan order is made for FG-100.
        assertEquals(1, TestInputs.groupRows(ctx, "require-1003").size());
        assertFalse(MRPCacheManager.getInst().getPlanOrders(ctx, "1001").hasNext());
        Iterator<Map<String, Object>> orders = MRPCacheManager.getInst().getPlanOrders(ctx, "1002");
        // SA-200 gets exactly one plan order, of qty 4.
        assertEquals(4, ((Number) orders.next().get("qty")).intValue());
        assertFalse(orders.hasNext());
    }

    /** A BOM of a material nothing requires and no material plan names is not read. */
    @Test(timeout = 30000)
    public void readsTheBOMOfTheRequiredMaterials() throws InterruptedException {
        JSONObject input = example("{}");
        // With this switch on, the added BOM-X of 1004, which nothing requires, must not be read,
        // so the parents stay 1001 and 1002.
        input.getJSONObject("config").put("FILTER_BOM_BY_REQUIRE_MATERIAL", true);
        TestInputs.addRows(input, "mfg_bom", "[{\"id\": 4003, \"number\": \"BOM-X\", \"org\": 100, \"material\": 1004, \"unit\": 10,"
                + " \"entryentity\": [{\"childmaterial\": 1003, \"unit\": 10, \"qty\": 1}]}]");
        assertEquals(set(1001L, 1002L), parentsRead(TestInputs.queried(input)));
    }
}
