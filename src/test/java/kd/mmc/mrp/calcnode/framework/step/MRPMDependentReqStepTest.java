/*
 * Balances one material with MRPMDataBalanceStep, then runs either MRPMDependentReqStep or
 * MRPMDependentReqNewStep over the mappings that were recorded. The tests check the child
 * requirements each mapping gets through the BOM: material, quantity and date. They also check the
 * material-plan ids written on the parent and child rows, and the exception code set when a made
 * part has no BOM. The step reads the mapping range from MultiThreadCacheManager, so that range is
 * set before it runs.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/** The dependent requirements of the short requirements of a balance, through the BOM. */
public class MRPMDependentReqStepTest {

    /** Balances the material and runs the dependent step, as the balance's save does: on the mappings made. */
    private static IMRPEnvProvider exploded(JSONObject input, String materialId, boolean newStep) throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.readyToBalance(input, materialId);
        new MRPMDataBalanceStep(ctx).execute();
        // Clearing the requirement table after the balance means any rows found in it afterwards
        // are the children the dependent step added.
        ctx.requireDatas().clear();
        // The step works on the mapping range held in the thread cache. Here that range is 0 up to
        // the count of unvisited mappings, which covers every mapping the balance made.
        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX, 0);
        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX, ctx.calcBalanceDetails().getUnVisitedMappings().size());
        (newStep ? new MRPMDependentReqNewStep(ctx) : new MRPMDependentReqStep(ctx)).execute();
        return ctx;
    }

    /** Each child of each mapping as "material qty@date". */
    private static List<String> children(IMRPEnvProvider ctx) {
        List<String> result = new ArrayList<>();
        for (RSMapping m : ctx.calcBalanceDetails().getMappings()) {
            for (Iterator<RequireRowData> it = m.getChildrenIterator(); it.hasNext(); ) {
                RequireRowData c = it.next();
                result.add(c.getValue(RequireField.MATERIAL.getName()) + " " + c.getBigDecimal(RequireField.QTY.getName()).stripTrailingZeros().toPlainString()
                        + "@" + MRPUtil.date2LocalDate(new Date((Long) c.getValue(RequireField.DATE.getName()))));
            }
        }
        return result;
    }

    @Test(timeout = 30000)
    public void shortRequirementsExplodeByUsageScrapAndLeadTime() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // Sets a scrap rate of 5 on the first entry of the first BOM in the example.
        input.getJSONObject("entities").getJSONArray("mfg_bom").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("scraprate", 5);
        IMRPEnvProvider ctx = exploded(input, "1001", false);
        // FG-100 is short 7 on 2026-12-28 and 5 on 2027-01-11; it takes 3 days to make, of 2 SA-200 each plus 5%.
        assertEquals("[1002 14.7@2026-12-25, 1002 10.5@2027-01-08]", children(ctx).toString());
        assertEquals(2, ctx.requireDatas().size().intValue());
        // The parent mapping carries FG-100's material plan 1101, and the child row carries
        // SA-200's plan 1102 as its child material plan.
        assertEquals(1101L, ctx.calcBalanceDetails().getMappings().get(0).getRequire().getValue(RequireField.__MATERIALPLAN__.getName()));
        assertEquals(1102L, ctx.requireDatas().getValue(RequireField.__CHILDMATERIALPLAN__.getName(), 0));
    }

    @Test(timeout = 30000)
    public void theNewStepDatesChildrenByTheSameLeadTime() throws InterruptedException {
        // The unchanged example sets no scrap rate, so the quantities are exactly 7 × 2 = 14 and 5
        // × 2 = 10, with the same 3-day offset.
        assertEquals("[1002 14@2026-12-25, 1002 10@2027-01-08]", children(exploded(TestInputs.example(), "1001", true)).toString());
    }

    @Test(timeout = 30000)
    public void madePartWithoutBomIsAnExceptionAndBoughtPartNeedsNone() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // Removes the BOM at index 1 of the example, leaving SA-200 with no BOM, as the exception
        // asserted below shows.
        input.getJSONObject("entities").getJSONArray("mfg_bom").remove(1);
        // A sale of 80 RM-300 is more than its supplies cover, so RM-300 also gets a short mapping
        // to explode.
        TestInputs.addRows(input, "sal_order", "[{\"id\": 5003, \"billno\": \"SO-003\", \"org\": 100, \"entryentity\": ["
                + "{\"material\": 1003, \"unit\": 10, \"qty\": 80, \"deliverydate\": \"2026-12-28\"}]}]");
        IMRPEnvProvider made = exploded(input, "1002", false);
        // The short SA-200 requirement is marked with exception "30" for having no BOM.
        assertEquals("30", made.calcBalanceDetails().getMappings().get(0).getRequire().getValue(RequireField.EXCEPTIONNUMBER.getName()));
        IMRPEnvProvider bought = exploded(input, "1003", false);
        RequireRowData purchased = bought.calcBalanceDetails().getMappings().get(0).getRequire();
        // A bought part needs no BOM, so it gets neither that exception nor any children.
        assertNull(purchased.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        assertEquals("[]", children(bought).toString());
    }
}
