package kd.mmc.mrp.calcnode.framework.step;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/** A safety stock of FG-100 pulls its sales orders (10 on 2026-12-28, 5 on 2027-01-11) forward. */
public class MRPMSafeInvResolveStepTest {

    private static long day(String date) {
        return MRPUtil.localDate2Date(LocalDate.parse(date)).getTime();
    }

    private static List<String> rows(RequirementDataTable tbl) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tbl.size(); i++) {
            Object exceptions = tbl.getValue(RequireField.EXCEPTIONNUMBER.getName(), i);
            // The exception numbers are added after "#" only when present.
            rows.add(tbl.fetchRow(i).getBigDecimal(RequireField.QTY.getName()).stripTrailingZeros().toPlainString() + "@"
                    + MRPUtil.date2LocalDate(new Date((Long) tbl.getValue(RequireField.DATE.getName(), i))) + (exceptions == null ? "" : "#" + exceptions));
        }
        return rows;
    }

    private static RequirementDataTable withSafetyStock(String type, int qty) throws InterruptedException {
        return withSafetyStock(type, qty, tbl -> { });
    }

    /** The example's FG-100 rows and the safety stock, changed as given before the step runs. */
    private static RequirementDataTable withSafetyStock(String type, int qty, Consumer<RequirementDataTable> change) throws InterruptedException {
        IMRPEnvProvider ctx = TestInputs.queried(TestInputs.example());
        RequirementDataTable tbl = TestInputs.restoreRequires(ctx, "1001");
        Map<String, Integer> colIdx = tbl.getColIdx();
        // The safety-stock row sets only these columns; the rest stay null. Type "B" is a quantity
        // and type "C" a number of days.
        Object[] safety = new Object[colIdx.size()];
        safety[colIdx.get(RequireField.MATERIAL.getName())] = 1001L;
        safety[colIdx.get(RequireField.PRODUCTIONORGUNIT.getName())] = 100L;
        safety[colIdx.get(RequireField.ISSTOCK.getName())] = true;
        safety[colIdx.get(RequireField.SAFEINVTYPE.getName())] = type;
        safety[colIdx.get(RequireField.QTY.getName())] = BigDecimal.valueOf(qty);
        safety[colIdx.get(RequireField.DATE.getName())] = day("2026-12-14");
        safety[colIdx.get(RequireField.INVALIDDATE.getName())] = day("2027-01-31");
        // The row is appended after the two sales orders, so it is row 2, which the changes below
        // address.
        tbl.fill(new RowData(null, colIdx, safety, -1, ResType.REQUIRE));
        // The change runs after the safety row is in and before the step, so it can alter that row
        // or add more.
        change.accept(tbl);
        new MRPMSafeInvResolveStep(ctx).execute();
        return tbl;
    }

    @Test(timeout = 30000)
    public void quantitySafetyStockPullsDemandForwardSplittingWhatDoesNotFit() throws InterruptedException {
        // SO-001 fits and moves to the stock's start; of SO-002 only 2 fit: they move, and 3 stay on its date.
        // Once the start day is covered, the cover rolls on, and the 2 follow the released 10 to 2026-12-28.
        assertEquals("[10@2026-12-14#94, 2@2026-12-28#94,94, 12@2026-12-14, 3@2027-01-11]", rows(withSafetyStock("B", 12)).toString());
        // Without an invalid date the stock holds to the horizon (2027-03-14), past every demand: the same rows.
        assertEquals("[10@2026-12-14#94, 2@2026-12-28#94,94, 12@2026-12-14, 3@2027-01-11]",
                rows(withSafetyStock("B", 12, tbl -> tbl.updateValue(RequireField.INVALIDDATE.getName(), 2, null))).toString());
        // A second sale of 10 on 2026-12-28 finds the 10 covered by SO-001 and stays whole on its date.
        assertEquals("[10@2026-12-14#94, 5@2026-12-28#94, 10@2026-12-14, 10@2026-12-28]",
                rows(withSafetyStock("B", 10, tbl -> tbl.fill(tbl.fetchRow(0).clone()))).toString());
    }

    @Test(timeout = 30000)
    public void daysOfCoverSafetyStockKeepsDemandThatManyDaysAhead() throws InterruptedException {
        // A cover of 3 days moves each demand 3 days earlier (2026-12-28 to 12-25 and 2027-01-11
        // to 01-08), and the stock row keeps its 3.
        assertEquals("[10@2026-12-25#94, 5@2027-01-08#94, 3@2026-12-14]", rows(withSafetyStock("C", 3)).toString());
    }
}
