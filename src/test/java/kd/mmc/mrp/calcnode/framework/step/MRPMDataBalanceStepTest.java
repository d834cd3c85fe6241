/*
 * Runs MRPMDataBalanceStep on one material's requirements and supplies, then reads back the
 * mappings it records in the balance details. The tests check the mapping order, the match type,
 * the net quantity and the supplies each requirement takes. They also check the flags the step
 * writes on the supply rows: occupied, and adjusted forward to a requirement's date. The last case
 * runs two passes. The first returns collaborative transfer requirements. Those are locked in,
 * then fed through MRPCalQty4SupplyOrg, then balanced again, with a local parameter set to "0"
 * marking the later pass.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/** The balance of FG-100 (sales orders of 10 on 2026-12-28 and 5 on 2027-01-11, 3 in stock). */
public class MRPMDataBalanceStepTest {

    /** Each mapping as "bill:match:net quantity:supply quantities". */
    private static List<String> mappings(IMRPEnvProvider ctx) {
        // Mappings are read in the order the balance recorded them, so a change in priority shows
        // up as a change in list order.
        List<String> result = new ArrayList<>();
        for (RSMapping m : ctx.calcBalanceDetails().getMappings()) {
            // stripTrailingZeros with toPlainString prints a quantity such as 7.000 as "7".
            StringBuilder sb = new StringBuilder().append(m.getRequire().getValue(RequireField.BILLNUMBER.getName())).append(':')
                    .append(m.getMt()).append(':').append(m.getrQty().stripTrailingZeros().toPlainString()).append(':');
            for (RowData s : m.getSupplys()) {
                sb.append(MRPUtil.toBigDecimal(s.getValue(SupplyField.QTY.getName())).stripTrailingZeros().toPlainString()).append(' ');
            }
            // Trimming drops the space after the last supply, so a mapping with no supply ends in
            // ":", as in "SO-002:LESS:5:".
            result.add(sb.toString().trim());
        }
        return result;
    }

    private static IMRPEnvProvider balanced(JSONObject input, String materialId) throws InterruptedException {
        // readyToBalance prepares the context for one material id. The step then balances that
        // material only.
        IMRPEnvProvider ctx = TestInputs.readyToBalance(input, materialId);
        new MRPMDataBalanceStep(ctx).execute();
        return ctx;
    }

    @Test(timeout = 30000)
    public void requirementsTakeStockByDateAndStayShortOfTheRest() throws InterruptedException {
        IMRPEnvProvider ctx = balanced(TestInputs.example(), "1001");
        // SO-001 (10, due first) takes the 3 in stock and stays 7 short (LESS). SO-002 (5) finds
        // nothing left and stays 5 short.
        assertEquals("[SO-001:LESS:7:3, SO-002:LESS:5:]", mappings(ctx).toString());
        // Supply row 0, the stock, is flagged as occupied once SO-001 uses it.
        assertTrue((Boolean) ctx.supplyDatas().getValue(SupplyField.__IS_OCCUPIED__.getName(), 0));
    }

    @Test(timeout = 30000)
    public void dynamicPriorityServesTheHigherPriorityFirst() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // Under DYNAMIC priority, the setting that gives SO-002 priority 9 puts it first. SO-002
        // takes the 3 in stock and is 5 − 3 = 2 short, while SO-001 gets nothing and stays 10
        // short.
        input.getJSONObject("plan").put("prioritylevelapplytype", "DYNAMIC");
        input.getJSONObject("plan").put("prioritysettings", JSON.parseArray("[{\"field\": \"billnumber\", \"value\": \"SO-002\", \"priority\": 9}]"));
        assertEquals("[SO-002:LESS:2:3, SO-001:LESS:10:]", mappings(balanced(input, "1001")).toString());
    }

    @Test(timeout = 30000)
    public void laterPurchaseOrderIsBroughtForwardAndItsSurplusStaysFree() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // A sale of 40 RM-300 (1003) due 2026-12-28, the date the used part of the purchase order
        // is moved to below.
        TestInputs.addRows(input, "sal_order", "[{\"id\": 5003, \"billno\": \"SO-003\", \"org\": 100, \"entryentity\": ["
                + "{\"material\": 1003, \"unit\": 10, \"qty\": 40, \"deliverydate\": \"2026-12-28\"}]}]");
        IMRPEnvProvider ctx = balanced(input, "1003");
        // SO-003 is fully covered (EQUAL, net 0) by two supplies of 20 each.
        assertEquals("[SO-003:EQUAL:0:20 20]", mappings(ctx).toString());
        // The second supply of the mapping is the part of the purchase order that was used. It is
        // flagged ADVANCE and given the sale's date as its adjusted plan date.
        RowData usedPart = ctx.calcBalanceDetails().getMappings().get(0).getSupplys().get(1);
        assertEquals(BillAdjustStrategy.ADVANCE.getValue(), usedPart.getValue(SupplyField.__ADJUST_FLAG__.name()));
        assertEquals(MRPUtil.localDate2Date(java.time.LocalDate.of(2026, 12, 28)).getTime(), usedPart.getValue(SupplyField.__ADJUST_PLAN_DATE__.name()));
        // Supply row 1 holds what is left of the purchase order, 10. It must not be flagged
        // occupied, and an absent flag reads as FALSE through the default of convert.
        RowData purchaseOrder = ctx.supplyDatas().fetchRow(1);
        assertEquals(0, BigDecimal.TEN.compareTo(purchaseOrder.getBigDecimal(SupplyField.QTY.getName())));
        assertEquals(Boolean.FALSE, MRPUtil.convert(purchaseOrder.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE));
    }

    @Test(timeout = 30000)
    public void requirementWithoutPlanStrategyIsRecordedAsAnException() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // Setting plan strategy 0 on FG-100's plan info leaves its requirements without a plan
        // strategy.
        TestInputs.setPlanInfo(input, 1001, "{\"plan_strategy\": 0}");
        IMRPEnvProvider ctx = balanced(input, "1001");
        // Without a plan strategy each requirement maps EQUAL with its full quantity and no
        // supply, instead of taking the stock.
        assertEquals("[SO-001:EQUAL:10:, SO-002:EQUAL:5:]", mappings(ctx).toString());
        assertEquals("95", ctx.calcBalanceDetails().getMappings().get(0).getRequire().getValue(RequireField.EXCEPTIONNUMBER.getName()));
    }

    @Test(timeout = 30000)
    public void partOfAnotherOrgIsTransferredThroughACollaborativeOrder() throws InterruptedException {
        JSONObject input = TestInputs.example();
        // Both orgs are planned in this run, so org 200's rows can be balanced in the second pass.
        input.getJSONObject("plan").put("requireorgs", JSON.parseArray("[100, 200]"));
        TestInputs.setPlanInfo(input, 1002, "{\"materialattr\": 10060, \"supplynetwork\": 8001}");
        // Org 200 has its own plan row 1202 for SA-200, with material attribute 10030. This is the
        // plan the transfer requirement is expected to pick up.
        TestInputs.addRows(input, "mpdm_materialplan", "[{\"id\": 1202, \"masterid\": 1002, \"createorg\": 200, \"planmode\": \"A\","
                + " \"materialattr\": 10030, \"plan_strategy\": 1}]");
        TestInputs.addRows(input, "msplan_supplynetwork", "[{\"id\": 8001, \"number\": \"SN-1\", \"entryentity\": ["
                + "{\"requireorg\": 100, \"supplyorg\": 200, \"ratio\": 1}]}]");
        IMRPEnvProvider ctx = TestInputs.readyToBalance(input, "1002");
        // The step's result carries the transfer requirements it created for other orgs. These
        // requirements are not in the requirement table yet.
        List<RequireRowData> transfers = ((MRPDataBalanceResult) new MRPMDataBalanceStep(ctx).execute()).getCollaborates();
        // Org 100 gets SA-200 from org 200 through a collaborative order, which covers it; org 200 must supply it.
        assertEquals("[SO-002:EQUAL:0:4]", mappings(ctx).toString());
        RowData order = ctx.calcBalanceDetails().getMappings().get(0).getSupplys().get(0);
        assertEquals("mrp_collaborativeorder", order.getValue(SupplyField.BILL_ENTITY.getName()));
        assertEquals(200L, order.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        assertEquals(1, transfers.size());
        assertEquals(200L, transfers.get(0).getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        // The next pass plans the transfer requirement in org 200, where SA-200 is made.
        ctx.requireDatas().lockAll();
        ctx.putLocalParam("__IS_FIRST_DATA_BALANCE__", "0");
        // The transfer rows are appended and then get their material properties and supply org
        // before they are balanced, the same order the first pass used.
        ctx.requireDatas().fill(transfers.toArray(new RowData[0]));
        ctx.loadRequireMaterialExtProps();
        new MRPCalQty4SupplyOrg(ctx).execute();
        // An empty result shows the transfer requirement is balanced within org 200 and no further
        // collaborative order is created.
        assertTrue(((MRPDataBalanceResult) new MRPMDataBalanceStep(ctx).execute()).getCollaborates().isEmpty());
        // Mapping 0 still belongs to the first pass, so the transfer requirement's mapping is at
        // index 1.
        RSMapping planned = ctx.calcBalanceDetails().getMappings().get(1);
        assertEquals(MatchType.LESS, planned.getMt());
        assertEquals(200L, planned.getRequire().getValue(RequireField.SUPPLYORGUNIT.getName()));
        assertEquals(1202L, planned.getRequire().getValue(RequireField.__MATERIALPLAN__.getName()));
    }
}
