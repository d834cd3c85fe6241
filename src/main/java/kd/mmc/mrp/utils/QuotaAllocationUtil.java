package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Purchase quotas (mrp_purchasequota): how the purchases of a material in an org are split over suppliers, by
 * ratio, taking into account what each supplier already got in the run.
 */
public class QuotaAllocationUtil {

    /** Whether purchases of the requirement's material in its supply org are split by a quota. */
    public static boolean isPurchaseQuota(IMRPEnvProvider ctx, RequireRowData require) {
        return quota(require) != null;
    }

    private static DynamicObject quota(RequireRowData require) {
        Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        return ORM.create().queryOne("mrp_purchasequota", new QFilter[]{new QFilter("org", "=", MRPUtil.convert(org, 0L))
                .and(new QFilter("material", "=", MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L)))});
    }

    /**
     * The quantity to buy from each supplier: the quota's ratios applied to what the suppliers got so far plus
     * rQty, less what each got, so that the shares approach the ratios; the last supplier takes the rounding
     * rest. Empty when the material has no quota. What each supplier gets is added to historySupplierQty, by
     * "material-org-t-r".
     */
    public static Map<Long, BigDecimal> getSupplierRatio(IMRPEnvProvider ctx, RequireRowData require, BigDecimal rQty,
                                                         Map<String, Map<String, BigDecimal>> historySupplierQty) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>();
        DynamicObject quota = quota(require);
        if (quota == null || rQty.signum() <= 0) {
            return result;
        }
        String key = require.getValue(RequireField.MATERIAL.getName()) + "-" + require.getValue(RequireField.SUPPLYORGUNIT.getName()) + "-t-r";
        Map<String, BigDecimal> history = historySupplierQty.computeIfAbsent(key, k -> new LinkedHashMap<>());
        BigDecimal total = rQty;
        BigDecimal ratioSum = BigDecimal.ZERO;
        List<DynamicObject> entries = new ArrayList<>(quota.getDynamicObjectCollection("entryentity"));
        for (DynamicObject e : entries) {
            total = total.add(history.getOrDefault(e.getString("supplier"), BigDecimal.ZERO));
            ratioSum = ratioSum.add((BigDecimal) e.get("ratio"));
        }
        BigDecimal left = rQty;
        for (int i = 0; i < entries.size() && left.signum() > 0; i++) {
            DynamicObject e = entries.get(i);
            String supplier = e.getString("supplier");
            BigDecimal share = i == entries.size() - 1 ? left : total.multiply((BigDecimal) e.get("ratio")).divide(ratioSum, 10, RoundingMode.HALF_UP)
                    .subtract(history.getOrDefault(supplier, BigDecimal.ZERO)).max(BigDecimal.ZERO).min(left);
            if (share.signum() > 0) {
                result.put(Long.valueOf(supplier), share.stripTrailingZeros());
                history.merge(supplier, share, BigDecimal::add);
                left = left.subtract(share);
            }
        }
        return result;
    }
}
