/*
 * Gives FG-100 demand merge rule 8101, runs MRPMergeRule on its two sales-order rows, and prints
 * each row as "qty@date" in table order. A fixed cycle merges the quantities onto the first row's
 * date and splits the total into batches. A chosen cycle moves the rows inside its window to the
 * window's merge date. A locked row keeps its quantity and date, and its quantity is left out of
 * the merged row.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/** FG-100's two sales orders (10 on 2026-12-28, 5 on 2027-01-11) merged by the material's merge rule. */
public class MRPMergeRuleTest {

    private static RequirementDataTable merged(String rule, boolean lockFirst) throws InterruptedException {
        JSONObject input = TestInputs.example();
        TestInputs.setPlanInfo(input, 1001, "{\"demandmergerule\": 8101}");
        TestInputs.addRows(input, "mrp_demandmergerule", "[" + rule + "]");
        IMRPEnvProvider ctx = TestInputs.queried(input);
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1001");
        // The merge rule is read from the material's extension properties, which is why they are
        // loaded before the step runs.
        ctx.loadRequireMaterialExtProps();
        if (lockFirst) {
            tbl.lock(0);
        }
        new MRPMergeRule(ctx).execute();
        return tbl;
    }

    private static List<String> rows(RequirementDataTable tbl) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tbl.size(); i++) {
            rows.add(tbl.fetchRow(i).getBigDecimal(RequireField.QTY.getName()).stripTrailingZeros().toPlainString() + "@"
                    + MRPUtil.date2LocalDate(new Date((Long) tbl.getValue(RequireField.DATE.getName(), i))));
        }
        return rows;
    }

    @Test(timeout = 30000)
    public void fixedCycleMergesToItsStartAndSplitsByBatch() throws InterruptedException {
        RequirementDataTable tbl = merged("{\"id\": 8101, \"number\": \"MR-30\", \"mergefields\": \"date\", \"cycletype\": \"B\","
                + " \"fixedcycle\": 30, \"mergetype\": \"A\", \"splitbatch\": 6}", false);
        // Both sales orders fall in one 30-day cycle, so the 10 + 5 = 15 are merged onto the first
        // date, 2026-12-28. Row 0 is zeroed, and 15 is split by the batch of 6 into new rows of 6,
        // 6 and 3.
        assertEquals("[0@2026-12-28, 6@2026-12-28, 6@2026-12-28, 3@2026-12-28]", rows(tbl).toString());
        // The zeroed source row is flagged as merged and keeps SO-001 as its merge bill number.
        assertTrue((Boolean) tbl.getValue(RequireField.__IS_MERGE_.getName(), 0));
        assertEquals("SO-001", tbl.getValue(RequireField.__MERGE_REQBILL_NUM_.getName(), 0));
    }

    @Test(timeout = 30000)
    public void chosenCycleMovesToItsMergeDateAndLockedRowsStay() throws InterruptedException {
        String rule = "{\"id\": 8101, \"number\": \"MR-C\", \"mergefields\": \"date\", \"cycletype\": \"C\", \"entryentity\": ["
                + "{\"startdate\": \"2026-12-20\", \"enddate\": \"2027-01-15\", \"mergedate\": \"2027-01-02\"}]}";
        // Both dates lie in the window from 2026-12-20 to 2027-01-15, so the 15 is moved to
        // 2027-01-02, and row 0 becomes 0.
        assertEquals("[0@2027-01-02, 15@2027-01-02]", rows(merged(rule, false)).toString());
        RequirementDataTable locked = merged(rule, true);
        // With SO-001 locked, only SO-002 is merged: its 5 moves to 2027-01-02 while the 10 stays
        // on 2026-12-28.
        assertEquals("[10@2026-12-28, 5@2027-01-02]", rows(locked).toString());
        assertTrue(locked.isLock(0));
        // The merged row records 5, the quantity it was merged from.
        assertEquals(0, BigDecimal.valueOf(5).compareTo(locked.fetchRow(1).getBigDecimal(RequireField.__MERGE_REQQTY_.getName())));
    }
}
