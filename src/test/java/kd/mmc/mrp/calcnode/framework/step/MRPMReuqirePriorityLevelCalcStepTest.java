/*
 * Runs MRPMReuqirePriorityLevelCalcStep on FG-100's two requirement rows and reads the priority
 * column it writes. Priorities come from the plan's field and value settings, or from a priority
 * model that weighs row fields. A row locked beforehand keeps the value preset on it.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** The priority of FG-100's requirements (SO-001 qty 10, SO-002 qty 5). */
public class MRPMReuqirePriorityLevelCalcStepTest {
    /**
     * The priority column is looked up by the enum constant's name(), not by getName().
     */
    private static final String PRIORITY = RequireField.__PRIORITY_LEVEL__.name();

    private static RequirementDataTable prioritized(JSONObject input, boolean lockFirst) throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(input);
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1001");
        if (lockFirst) {
            // Row 0 (SO-001) is given priority 7 and locked before the step, so the step should
            // leave that value alone.
            tbl.updateValue(PRIORITY, 0, 7);
            tbl.lock(0);
        }
        new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
        return tbl;
    }

    @Test(timeout = 30000)
    public void planOrgSettingsScoreTheRowsAndLockedRowsKeepTheirs() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("prioritysettings", JSON.parseArray(
                "[{\"field\": \"billnumber\", \"value\": \"SO-002\", \"priority\": 5}, {\"field\": \"billnumber\", \"value\": \"SO-001\", \"priority\": 9}]"));
        RequirementDataTable tbl = prioritized(input, true);
        // SO-001's setting of 9 is ignored because the row is locked and keeps its 7. SO-002 gets
        // the 5 from its setting.
        assertEquals(7, tbl.getValue(PRIORITY, 0));
        assertEquals(5, tbl.getValue(PRIORITY, 1));
        // The first value of the priority column's descending iterator is 7, which the test takes
        // as the locked row's value ranking highest.
        assertEquals(7, tbl.getCol(PRIORITY).descendingIterator().next());
    }

    @Test(timeout = 30000)
    public void priorityModelWeighsTheRowsFields() throws InterruptedException {
        JSONObject input = TestInputs.example();
        input.getJSONObject("plan").put("prioritymodel", 8201);
        TestInputs.addRows(input, "msplan_prioritymodel",
                "[{\"id\": 8201, \"number\": \"PM-1\", \"entryentity\": [{\"field\": \"qty\", \"weight\": 2}]}]");
        RequirementDataTable tbl = prioritized(input, false);
        // The model weighs qty by 2: SO-001 gets 10 × 2 = 20 and SO-002 gets 5 × 2 = 10.
        assertEquals(20, tbl.getValue(PRIORITY, 0));
        assertEquals(10, tbl.getValue(PRIORITY, 1));
    }
}
