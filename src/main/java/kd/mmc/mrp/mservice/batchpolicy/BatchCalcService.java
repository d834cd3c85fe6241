package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Lot sizing of plan orders with no lot policy: one order of the quantity. The lot sizes of the policies come from
 * the material plan of the requirement row: "minlotsize", "lotincrement", "maxlotsize".
 */
public class BatchCalcService {
    protected final IMRPEnvProvider ctx;

    public BatchCalcService(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The orders, one quantity each, that supply the quantity. */
    public List<BigDecimal> calcBatch(BigDecimal qty, RequireRowData require) {
        // Sizing comes first: the split works on the total the policy sized, not on the quantity
        // asked for.
        return splitBatchQty(calcBatchNoSplit(qty, require), require);
    }

    /** The quantity one order must have to supply the quantity. */
    public BigDecimal calcBatchNoSplit(BigDecimal qty, RequireRowData require) {
        // Without a policy the quantity is taken as it is, zero or negative included.
        return qty;
    }

    /** The orders a total already sized by the policy is split into. */
    public List<BigDecimal> splitBatchQty(BigDecimal qty, RequireRowData require) {
        // One order for the whole total; subclasses override this to split by their lots.
        List<BigDecimal> qtys = new ArrayList<>(1);
        qtys.add(qty);
        return qtys;
    }

    /** A lot size of the requirement's material plan; zero when it has none. */
    protected BigDecimal lotSize(RequireRowData require, String key) {
        // The plan info is looked up again on every call, once for each lot size asked for.
        Map<String, Object> info = ctx.getService(MtPlanInfoModel.class).loadPlanInfoById(require.getValue(RequireField.__MATERIALPLAN__.getName()));
        // A missing key or a blank value also counts as zero, since convert returns the default
        // for null and blank.
        return info == null ? BigDecimal.ZERO : MRPUtil.convert(info.get(key), BigDecimal.ZERO);
    }
}
