/*
 * Runs MRPCalQty4SupplyOrg on requirement rows restored from the example input and checks which
 * supply org each row ends up with. FG-100 (1001) has no supply network. For it the step keeps the
 * requiring org and adds no rows. SA-200 (1002) is set up as a storage material with a network
 * that splits org 100's demand between orgs 200 and 300. The cases differ in whether a locked row
 * is already in the table. With one, the unlocked row is split by ratio. Without one, the row
 * stays with org 100 and is flagged as an internal gross demand. Each case loads the material
 * extension properties before the step runs.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** The supply org of a requirement: its own org, or the orgs of its material's supply network by their ratios. */
public class MRPCalQty4SupplyOrgTest {

    /**
     * Gives material 1002 material attribute 10060 and network 8001. The network has two entries
     * for requiring org 100: org 200 at ratio 0.6 with supply strategy "A", and org 300 at ratio
     * 0.4.
     */
    private static IMRPEnvProvider suppliedByNetwork() throws InterruptedException {
        JSONObject input = TestInputs.example();
        TestInputs.setPlanInfo(input, 1002, "{\"materialattr\": 10060, \"supplynetwork\": 8001}");
        TestInputs.addRows(input, "msplan_supplynetwork", "[{\"id\": 8001, \"number\": \"SN-1\", \"entryentity\": ["
                + "{\"requireorg\": 100, \"supplyorg\": 200, \"ratio\": 0.6, \"supplystrategy\": \"A\"},"
                + "{\"requireorg\": 100, \"supplyorg\": 300, \"ratio\": 0.4}]}]");
        return TestInputs.queried(input);
    }

    @Test(timeout = 30000)
    public void fabricatedPartIsSuppliedByItsRequiringOrg() throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1001");
        ctx.loadRequireMaterialExtProps();
        new MRPCalQty4SupplyOrg(ctx).execute();
        // The table still holds its two FG-100 rows, so the step added no rows for this material.
        assertEquals(2, tbl.size().intValue());
        assertEquals(100L, tbl.getValue(RequireField.SUPPLYORGUNIT.getName(), 1));
    }

    @Test(timeout = 30000)
    public void storagePartSplitsOverTheSupplyNetwork() throws InterruptedException {
        IMRPEnvProvider ctx = suppliedByNetwork();
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1002");
        // Restoring a second time appends another copy of the rows, so one copy can be locked and
        // the other left for the step to work on.
        TestInputs.restoreRequires(ctx, "1002");
        ctx.loadRequireMaterialExtProps();
        tbl.lock(0);
        new MRPCalQty4SupplyOrg(ctx).execute();
        // The locked row 0 plus the two split rows at 1 and 2 make the three asserted here.
        assertEquals(3, tbl.size().intValue());
        // The locked row is not touched, so its supply org is never filled in.
        assertNull(tbl.getValue(RequireField.SUPPLYORGUNIT.getName(), 0));
        RequireRowData first = tbl.fetchRow(1);
        RequireRowData second = tbl.fetchRow(2);
        assertEquals(200L, first.getValue(RequireField.SUPPLYORGUNIT.getName()));
        // The unlocked quantity of 4 is split by the entry ratios: 4 × 0.6 = 2.4 for org 200 and 4
        // × 0.4 = 1.6 for org 300. Using compareTo lets the check ignore the BigDecimal scale.
        assertEquals(0, new BigDecimal("2.4").compareTo(first.getBigDecimal(RequireField.QTY.getName())));
        assertEquals(300L, second.getValue(RequireField.SUPPLYORGUNIT.getName()));
        assertEquals(0, new BigDecimal("1.6").compareTo(second.getBigDecimal(RequireField.QTY.getName())));
        assertEquals("A", second.getValue(RequireField.SUPPLY_STRATEGY.getName()));
    }

    @Test(timeout = 30000)
    public void storagePartOfAFirstPassIsAnInternalGrossDemand() throws InterruptedException {
        IMRPEnvProvider ctx = suppliedByNetwork();
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1002");
        ctx.loadRequireMaterialExtProps();
        new MRPCalQty4SupplyOrg(ctx).execute();
        // With no locked row the single row is not split and keeps org 100 as its supply org.
        assertEquals(1, tbl.size().intValue());
        assertEquals(100L, tbl.getValue(RequireField.SUPPLYORGUNIT.getName(), 0));
        assertTrue((Boolean) tbl.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), 0));
    }
}
