package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The filters of the orders an earlier run made that a run clears: those of its orgs that are not audited ("C");
 * audited ones only of the order types the plan names.
 */
public class MRPClearDataUtil {
    /**
     * The bill status of an audited order.
     */
    private static final String AUDITED = "C";

    /**
     * The orders of a requiring org or of a supply org of the run, and unaudited only. The org filters given are
     * joined in place, so a later change of their property is seen.
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter requireOrgFilter, QFilter supplyOrgFilter) {
        // A mutable list, so callers may add filters to it.
        return new ArrayList<>(Arrays.asList(requireOrgFilter.or(supplyOrgFilter), new QFilter("billstatus", "!=", AUDITED)));
    }

    /** The current filters, with the audited orders of the order types in place of the unaudited ones. */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> baseFilters, List<QFilter> currentFilters, List<String> orderTypes) {
        List<QFilter> filters = new ArrayList<>(currentFilters);
        // Only the base list's billstatus filter is removed, found by contains; other billstatus
        // filters in the current list stay.
        filters.removeIf(f -> baseFilters.contains(f) && "billstatus".equals(f.getProperty()));
        filters.add(new QFilter("billstatus", "=", AUDITED));
        filters.add(new QFilter("billtype", "in", orderTypes));
        return filters;
    }

    /** Adds the condition that a collaborative order is not audited yet. */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> filters) {
        filters.add(new QFilter("billstatus", "!=", AUDITED));
    }
}
