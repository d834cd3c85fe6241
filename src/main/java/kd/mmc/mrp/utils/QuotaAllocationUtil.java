package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.vo.DynamicCycleVo;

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
        // The quota is queried even when rQty is not positive. History is then left untouched.
        if (quota == null || rQty.signum() <= 0) {
            return result;
        }
        // All calls for one material and supply org share this history entry.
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
        // Stops once rQty is used up, so later suppliers get nothing. The last supplier takes
        // whatever is left, whatever its ratio.
        for (int i = 0; i < entries.size() && left.signum() > 0; i++) {
            DynamicObject e = entries.get(i);
            String supplier = e.getString("supplier");
            // The target is the supplier's ratio of all quantity so far (history plus rQty), less
            // what it already got, clamped to between zero and what is left. With ratios 60/40, no
            // history and rQty 100, the first gets 60 and the second 40. A next rQty of 50 gives a
            // total of 150, so the first gets 90-60=30 and the second the remaining 20. With two
            // or more entries, a ratio sum of zero makes divide throw ArithmeticException.
            BigDecimal share = i == entries.size() - 1 ? left : total.multiply((BigDecimal) e.get("ratio")).divide(ratioSum, 10, RoundingMode.HALF_UP)
                    .subtract(history.getOrDefault(supplier, BigDecimal.ZERO)).max(BigDecimal.ZERO).min(left);
            if (share.signum() > 0) {
                result.put(Long.valueOf(supplier), share.stripTrailingZeros());
                // Recording the share here lets the next call for the same material and org
                // balance against it.
                history.merge(supplier, share, BigDecimal::add);
                left = left.subtract(share);
            }
        }
        return result;
    }

    /**
     * What the surplus of the quota orders made before (purQuotaRich) leaves of the mapping's quantity: each matching
     * surplus due no later serves it, as far as it goes, which is recorded as a share of that order.
     */
    public static BigDecimal richMappingSupply(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache) {
        BigDecimal left = mapping.getrQty();
        long date = MRPUtil.convert(mapping.getRequire().getValue(RequireField.DATE.getName()), 0L);
        for (RSMapping rich : purQuotaRich) {
            if (left.signum() <= 0) {
                break;
            }
            long richDate = MRPUtil.convert(rich.getRequire().getValue(RequireField.DATE.getName()), 0L);
            // A missing date converts to 0, so such a surplus counts as due before any
            // requirement.
            if (rich.getrQty().signum() > 0 && richDate <= date && rich.getPoList() != null && requireMatch(ctx, rich, mapping, cache)) {
                BigDecimal take = left.min(rich.getrQty());
                MRPUtil.addPlanOrderShare(ctx, mapping, rich.getPoList().get(0), take);
                // The surplus is reduced in place, so later mappings see only what remains. The
                // list order decides which surplus serves first.
                rich.setrQty(rich.getrQty().subtract(take));
                left = left.subtract(take);
            }
        }
        return left;
    }

    /**
     * A mapping of the quantity a supplier is to deliver beyond the demand: a copy of the mapping with no supplies,
     * no children and no demand of its own (QTY 0); as a parent it is queued as a mapping of its own.
     */
    public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, boolean asParent) {
        RSMapping rich = mapping.clone();
        rich.setSupplys(new ArrayList<>());
        // With no children and a before-merge quantity of zero, isHaveChild and
        // checkMergeQtyUpZero both answer false for this copy.
        rich.setChildMappings(null);
        rich.setrQty(qty);
        rich.setBeforeMergedQty(BigDecimal.ZERO);
        // The requirement itself asks for nothing; the surplus is carried only by rQty.
        rich.getRequire().update(RequireField.QTY.getName(), BigDecimal.ZERO);
        rich.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        rich.setGenPlanOrder(true);
        rich.setCreateDepentRequire(true);
        if (asParent) {
            ctx.calcBalanceDetails().getUnVisitedMappings().add(rich);
        }
        return rich;
    }

    /** Whether the mapping has merged child mappings; with ownQtyOpen, also its own quantity still open. */
    public static boolean isHaveChild(RSMapping mapping, boolean ownQtyOpen) {
        // Without ownQtyOpen, any child is enough.
        return mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty() && (!ownQtyOpen || checkMergeQtyUpZero(mapping));
    }

    /** Whether the mapping's own quantity, before merging, is above zero. */
    public static boolean checkMergeQtyUpZero(RSMapping mapping) {
        return mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().signum() > 0;
    }

    /** The supplier's plan order of that id and number supplies the mapping's quantity. */
    public static void setSupplierRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum) {
        mapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        // Clearing first leaves the new plan order as the only one.
        if (mapping.getPoList() != null) {
            mapping.getPoList().clear();
        }
        // The plan order takes the mapping's current rQty, so rQty has to be set before this call.
        mapping.addPo(MRPUtil.createPlanOrder(mapping.getRequire(), mapping.getrQty(), poId, poNum));
    }

    /**
     * The mapping only records, as a detail, the part of the supplier's plan order that serves it; it makes no order
     * and no dependent requirements. For a part of the requirement, the requirement's quantity becomes that part.
     */
    public static void setSupplierAndOnlyDetailRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum, boolean isPart) {
        setSupplierRSMapping(mapping, supplier, poId, poNum);
        mapping.setGenPlanOrder(false);
        mapping.setCreateDepentRequire(false);
        mapping.setCalDetail(true);
        if (isPart) {
            mapping.getRequire().update(RequireField.QTY.getName(), mapping.getrQty());
        }
    }

    /**
     * The quantity of the supplier's plan order serves the mapping's children in turn: each gets a detail of the
     * part it takes; a child served in full is removed, one served in part keeps the rest.
     */
    public static void setSupplierChildMappings(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, Long poId, String poNum) {
        // The child list must not be null here.
        Iterator<RSMapping> it = mapping.getChildMappings().iterator();
        while (it.hasNext() && qty.signum() > 0) {
            RSMapping child = it.next();
            BigDecimal take = qty.min(child.getrQty());
            RSMapping detail = child.clone();
            detail.setrQty(take);
            // isPart and the detail are taken against the child's quantity before it is reduced
            // below. With qty 30 and children of 20 and 25, the first child gets a full detail of
            // 20 and is removed. The second gets a part detail of 10 and keeps 15.
            setSupplierAndOnlyDetailRSMapping(detail, supplier, poId, poNum, take.compareTo(child.getrQty()) < 0);
            ctx.calcBalanceDetails().getUnVisitedMappings().add(detail);
            qty = qty.subtract(take);
            if (take.compareTo(child.getrQty()) < 0) {
                child.setrQty(child.getrQty().subtract(take));
            } else {
                it.remove();
            }
        }
    }

    /** Starts a dynamic cycle headed by the mapping, merged on its date. */
    public static void addNewDynamicVo(Date date, Map<Long, List<RSMapping>> rsMappingMap, List<DynamicCycleVo> cycles, RSMapping mapping) {
        cycles.add(new DynamicCycleVo(mapping));
        // Keyed by date millis, the same key mergeCycleRsMapping looks up, so later mappings can
        // merge into this head.
        rsMappingMap.computeIfAbsent(date.getTime(), k -> new ArrayList<>()).add(mapping);
    }

    /**
     * Whether the candidate's requirement may merge with the head's: they agree in every requirement field supplies
     * are matched by. The answers are kept in the cache.
     */
    public static boolean requireMatch(IMRPEnvProvider ctx, RSMapping head, RSMapping candidate, Map<Integer, Boolean> cache) {
        // Keyed by the identity of the two requirement objects. Swapping head and candidate gives
        // a different key.
        int key = Objects.hash(System.identityHashCode(head.getRequire()), System.identityHashCode(candidate.getRequire()));
        return cache.computeIfAbsent(key, k -> {
            // With no requirement-to-supply fields, every pair matches.
            for (FieldMapping f : ctx.r2s()) {
                if (!Objects.equals(head.getRequire().getValue(f.getRequireField()), candidate.getRequire().getValue(f.getRequireField()))) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Merges the mapping on the merge date, to which its requirement's date moves: into the first mapping of that
     * date it matches, as a child whose quantity the head takes over (the child then makes no order and no
     * dependent requirements), else as a head of its own.
     */
    public static void mergeCycleRsMapping(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> rsMappingMap, RSMapping mapping,
                                           Map<Integer, Boolean> cache) {
        // The date moves before matching, so a date field among the matched fields compares on the
        // merge date.
        mapping.getRequire().update(RequireField.DATE.getName(), mergeDate.getTime());
        List<RSMapping> heads = rsMappingMap.computeIfAbsent(mergeDate.getTime(), k -> new ArrayList<>());
        // Only the first matching head takes the mapping.
        for (RSMapping head : heads) {
            if (requireMatch(ctx, head, mapping, cache)) {
                // The head's quantity grows by the child's. The child keeps its own rQty.
                head.setrQty(head.getrQty().add(mapping.getrQty()));
                if (head.getChildMappings() == null) {
                    head.setChildMappings(new ArrayList<>());
                }
                head.getChildMappings().add(mapping);
                mapping.setGenPlanOrder(false);
                mapping.setCreateDepentRequire(false);
                return;
            }
        }
        // With no match, the mapping becomes a head on that date.
        heads.add(mapping);
    }
}
