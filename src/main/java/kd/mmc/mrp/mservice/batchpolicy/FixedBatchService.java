package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Fixed lot sizing: orders of exactly the fixed lot (the material plan's "lotincrement"), as many as the quantity
 * needs, at least one. Without a lot the quantity is ordered as it is.
 */
public class FixedBatchService extends BatchCalcService {

    public FixedBatchService(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        BigDecimal lot = lotSize(require, "lotincrement");
        if (lot.signum() <= 0) {
            return qty;
        }
        // Example: lot 50 and quantity 120 give ceil(2.4) = 3 lots, 150 in all.
        return lots(qty, lot).multiply(lot);
    }

    @Override
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        BigDecimal lot = lotSize(require, "lotincrement");
        if (lot.signum() <= 0) {
            return super.splitBatchQty(qty, require);
        }
        List<BigDecimal> qtys = new ArrayList<>();
        // One order per lot; for a total sized by calcBatchNoSplit the count is the same as when
        // it was sized.
        for (int i = lots(qty, lot).intValue(); i > 0; i--) {
            qtys.add(lot);
        }
        return qtys;
    }

    private static BigDecimal lots(BigDecimal qty, BigDecimal lot) {
        // A zero or negative quantity still gets one lot.
        return qty.signum() <= 0 ? BigDecimal.ONE : qty.divide(lot, 0, RoundingMode.CEILING);
    }
}
