package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Direct (lot-for-lot) sizing: an order of the quantity itself, at least the minimum lot and above it rounded up
 * to whole increments; an order above the maximum lot is split into orders of the maximum and the rest.
 */
public class DirectLotBatchService extends BatchCalcService {

    public DirectLotBatchService(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        BigDecimal min = lotSize(require, "minlotsize");
        BigDecimal increment = lotSize(require, "lotincrement");
        // Up to the minimum lot the order is exactly the minimum.
        if (qty.compareTo(min) <= 0) {
            return min.max(qty);
        }
        if (increment.signum() <= 0) {
            return qty;
        }
        // Example: minimum 10, increment 4, quantity 15: 10 + ceil(5 / 4) * 4 = 18.
        return min.add(qty.subtract(min).divide(increment, 0, RoundingMode.CEILING).multiply(increment));
    }

    @Override
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        BigDecimal max = lotSize(require, "maxlotsize");
        List<BigDecimal> qtys = new ArrayList<>();
        // A maximum of zero or less means no limit. Example: 25 with maximum 10 gives 10, 10 and
        // 5.
        while (max.signum() > 0 && qty.compareTo(max) > 0) {
            qtys.add(max);
            qty = qty.subtract(max);
        }
        qtys.add(qty);
        return qtys;
    }
}
