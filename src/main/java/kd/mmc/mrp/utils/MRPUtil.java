package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.mservice.batchpolicy.DirectLotBatchService;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchService;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * Conversions shared by the calculation.
 */
public class MRPUtil {
    /** The exception codes that keep a requirement out of balancing: an invalid BOM (87), no material plan info
     * (90), an internal part supplied by its own org (91), no manufacturing strategy (95), a phantom part (112). */
    private static final List<String> BLOCKING_EXCEPTIONS = Arrays.asList("87", "90", "91", "95", "112");
    /** The largest quantity a balance detail holds. */
    private static final BigDecimal MAX_DETAIL_QTY = new BigDecimal("9999999999999");
    /** The length of an exception message in the details. */
    private static final int EXCEPTION_MSG_LENGTH = 255;
    /** The plan order numbers handed out, by run. */
    private static final Map<String, AtomicInteger> PO_SEQS = new ConcurrentHashMap<>();

    /**
     * The value converted to the type of the default (Long, Integer, BigDecimal, String, Boolean or Date); the default
     * when the value is null or blank.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        // A value already of the default's type comes back as it is, a blank string too.
        if (value == null || defaultValue.getClass().isInstance(value)) {
            return value == null ? defaultValue : (T) value;
        }
        Class<?> type = defaultValue.getClass();
        if (type == String.class) {
            // A BigDecimal goes through toPlainString, so 1E+3 becomes "1000".
            return (T) (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
        }
        String s = value.toString().trim();
        // For every target but String, blank text converts to the default.
        if (s.isEmpty()) {
            return defaultValue;
        }
        Object result;
        if (type == Boolean.class) {
            // A number is true when its int value is not zero, so 0.5 is false; text is true only
            // as "1" or as "true" in any case.
            result = value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (type == BigDecimal.class) {
            // Text that is not a number throws NumberFormatException.
            result = new BigDecimal(s);
        } else if (type == Date.class) {
            result = new Date(toNumber(value, s).longValue());
        } else if (type == Long.class) {
            // Long and Integer drop the fraction: "2.9" gives 2. An Integer beyond its range
            // wraps.
            result = toNumber(value, s).longValue();
        } else if (type == Integer.class) {
            result = toNumber(value, s).intValue();
        } else {
            throw new IllegalArgumentException("cannot convert to " + type.getName());
        }
        return (T) result;
    }

    /**
     * Booleans become 1 or 0 and dates their milliseconds, so they convert to Long, Integer or
     * Date too.
     */
    private static Number toNumber(Object value, String s) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return new BigDecimal(s);
    }

    public static Set<Long> setStringParseLong(Set<String> values) {
        Set<Long> result = new HashSet<>(values.size());
        for (String v : values) {
            // A value that is not a long throws; none is skipped.
            result.add(Long.parseLong(v));
        }
        return result;
    }

    /** The value as a BigDecimal; null for null. */
    public static BigDecimal toBigDecimal(Object value) {
        return value == null ? null : convert(value, BigDecimal.ZERO);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // Trailing zeros are stripped, so 2.50 times 2 gives 5, and round results may come in
        // exponent form such as 1E+2.
        return a.multiply(b).stripTrailingZeros();
    }

    /** The message appended to a row's exception message. */
    public static String appendExceptionMsg(Object oldMsg, String msg) {
        String old = oldMsg == null ? "" : oldMsg.toString();
        return old.isEmpty() ? msg : old + ";" + msg;
    }

    /** The code appended to a row's exception numbers, which are separated by commas. */
    public static String appendExceptionNumber(Object oldNumbers, String code) {
        String old = oldNumbers == null ? "" : oldNumbers.toString();
        return old.isEmpty() ? code : old + "," + code;
    }

    /** Whether the exception numbers hold a code that keeps the requirement out of balancing. */
    public static boolean hasException(String exceptionNumbers) {
        // Codes are split on commas and trimmed, so " 87" still counts; a null list throws.
        for (String code : exceptionNumbers.split(",")) {
            if (BLOCKING_EXCEPTIONS.contains(code.trim())) {
                return true;
            }
        }
        return false;
    }

    public static LocalDate date2LocalDate(Date date) {
        // Uses the JVM's default zone; dates round-trip through these helpers only within that
        // same zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A new plan order number of the run: the run's number with a sequence. */
    public static String genPONum(IMRPEnvProvider ctx, String reqOrgId) {
        // One sequence per run id, counted from 1; reqOrgId does not enter the number. Example:
        // log number R1, third order: R1-PO00003. Past 99999 the number simply grows wider.
        int seq = PO_SEQS.computeIfAbsent(ctx.getMRPContextId(), k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-PO%05d", ctx.getRunLogNumber(), seq);
    }

    public static Date addDays(Date date, int days) {
        // Adds calendar days, not work days, through the local date, so the result is always at
        // midnight.
        return localDate2Date(date2LocalDate(date).plusDays(days));
    }

    public static Date addDays(Date date, Integer days) {
        return addDays(date, days == null ? 0 : days.intValue());
    }

    /** The date at midnight. */
    public static Date normalize(Date date) {
        return localDate2Date(date2LocalDate(date));
    }

    public static Long getLong(Map<String, Object> info, String key) {
        Object v = info.get(key);
        // Null stays null rather than 0, so a missing key can be told apart from zero.
        return v == null ? null : convert(v, 0L);
    }

    /** The date moved onto the work calendar of the requirement's orgs: its work day, or the one before. */
    public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long date, RequireRowData require) {
        OrgBasedCalendarModel cal = ctx.dateManager().get(String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName())),
                String.valueOf(require.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
        return cal.getDate(new Date(date), true).getTimeInMillis();
    }

    /**
     * The order dates of a requirement, each computed only when it is not set yet: the end (receipt) date is the
     * need date less the inspection days, the start date the end less the pre- and post-processing days and the
     * lead time, in work days; a dynamic lead time counts per batch of the quantity (the open quantity when none
     * is given). The order date is the start date.
     */
    public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
        // A missing or non-positive quantity falls back to the open quantity, else zero, for the
        // dynamic lead time.
        if (qty == null || qty.signum() <= 0) {
            qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
        }
        MRPWorkCalendarManager wcm = ctx.dateManager();
        OrgBasedCalendarModel cal = wcm.get(String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName())),
                String.valueOf(require.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
        // Dates already set are kept, so a second call changes nothing; clear them to compute them
        // again.
        Long end = (Long) require.getValue(RequireField.__END_DATE__.getName());
        if (end == null) {
            // A requirement without a date is due on the plan date.
            long date = cal.getDate(new Date(convert(require.getValue(RequireField.DATE.getName()), ctx.getPlanDate().getTime())), true).getTimeInMillis();
            end = cal.getDate(new Date(date), true, convert(require.getValue(RequireField.INSPECTLEADDAYS.getName()), 0)).getTimeInMillis();
            require.update(RequireField.__END_DATE__.getName(), end);
        }
        if (require.getValue(RequireField.__START_DATE__.getName()) == null) {
            int days = convert(require.getValue(RequireField.PREPROCESSDAYS.getName()), 0)
                    + convert(require.getValue(RequireField.POSTPROCESSDAYS.getName()), 0);
            // Any lead type other than dynamic, none included, counts as fixed.
            String leadType = convert(require.getValue(RequireField.LEADTYPE.getName()), LeadType.FIXED.getValue());
            if (LeadType.DYNAMIC.getValue().equals(leadType)) {
                BigDecimal batch = toBigDecimal(require.getValue(RequireField.DYNAMICBATCH.getName()));
                if (batch != null && batch.signum() > 0) {
                    // Example: quantity 250, batch 100, 2 days per batch: ceil(2.5) = 3 batches, 6
                    // days. A missing or non-positive batch adds no days.
                    days += qty.divide(batch, 0, RoundingMode.CEILING).intValue() * convert(require.getValue(RequireField.DYNAMICLEADDAYS.getName()), 0);
                }
            } else {
                days += convert(require.getValue(RequireField.FIXEDLEADDAYS.getName()), 0);
            }
            // Counts from the end date, whether just computed or already stored.
            long start = cal.getDate(new Date(end), true, days).getTimeInMillis();
            require.update(RequireField.__START_DATE__.getName(), start);
            // The order date is always set together with the start date, and to the same value.
            require.update(RequireField.__ORDER_DATE__.getName(), start);
        }
    }

    /**
     * The quantity through the yield rate: grossed up to what must be produced (divided by the yield) or, with
     * toNet, brought back to what comes out (multiplied by it). No yield, or a yield of one, leaves it as it is.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object unit, BigDecimal qty, IMRPEnvProvider ctx, boolean toNet) {
        // Yields of zero or below, of exactly one, or none leave the quantity as it is; a yield
        // above one is still applied.
        if (yield == null || yield.signum() <= 0 || yield.compareTo(BigDecimal.ONE) == 0 || qty == null) {
            return qty;
        }
        // Example: 100 at yield 0.8 grosses up to 125, and to net 125 gives 100. The gross-up
        // rounds up at 10 places, so it never comes out short.
        return toNet ? qty.multiply(yield) : qty.divide(yield, 10, RoundingMode.UP).stripTrailingZeros();
    }

    /** The child quantity with the BOM entry's scrap: its scrap rate in percent, plus its fixed scrap. */
    public static BigDecimal calScrapRation(IMRPEnvProvider ctx, BigDecimal qty, RowData bomEntryRow) {
        BigDecimal rate = convert(bomEntryRow.getValue(BOMField.CHILDSCRAPRATE.getName()), BigDecimal.ZERO);
        BigDecimal fixed = convert(bomEntryRow.getValue(BOMField.CHILDFIXEDSCRAP.getName()), BigDecimal.ZERO);
        // The rate is in percent: 100 at 5% plus a fixed 2 gives 100 * 1.05 + 2 = 107.
        return qty.multiply(BigDecimal.ONE.add(rate.movePointLeft(2))).add(fixed).stripTrailingZeros();
    }

    /**
     * Looks up the dynamic scrap formula of the child. The BOM entries of this program carry their scrap rates
     * themselves, so there is no formula to look up.
     */
    public static void findWastageFormula(IMRPEnvProvider ctx, RowData bomEntryRow, String childMaterialId, String orgId) {
    }

    /** The date a requirement's BOM and production version must be valid on: its start date, else its date. */
    public static Long getExpendBomTime(IMRPEnvProvider ctx, RowData require) {
        Object start = require.getValue(RequireField.__START_DATE__.getName());
        // Without either date, the plan date.
        return convert(start != null ? start : require.getValue(RequireField.DATE.getName()), ctx.getPlanDate().getTime());
    }

    /** The days between successive batch plan orders of a requirement: its fixed period. */
    public static int getIntervalperiod(RequireRowData require) {
        // No fixed period gives 0.
        return convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
    }

    /** The periods of a specified-period setting (mrp_specifiedperiod), in date order. */
    public static List<MergeCycleVo> getMergeCycleVos(IMRPEnvProvider ctx, Long specialPeriodId) {
        List<MergeCycleVo> cycles = new ArrayList<>();
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(specialPeriodId, "mrp_specifiedperiod");
        if (period != null) {
            for (DynamicObject entry : period.getDynamicObjectCollection("entryentity")) {
                cycles.add(new MergeCycleVo((Date) entry.get("startdate"), (Date) entry.get("enddate"), (Date) entry.get("mergedate")));
            }
            // Sorted by start date, so the first period that holds a date is the earliest one that
            // does.
            cycles.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
        }
        return cycles;
    }

    /** Whether the requirement asks for a reservation of the supplies that serve it. */
    public static boolean isNeedReserve(IMRPEnvProvider ctx, RequireRowData require) {
        // Null or blank means no reservation.
        return convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE);
    }

    /** Whether the requirement's supply org is another org of the run, which the requirement is transferred to. */
    public static boolean isTransferRequire(Set<String> requireOrgs, String supplyOrgId, RequireRowData require) {
        // The supply org must be an org of the run and differ from the production org.
        return requireOrgs.contains(supplyOrgId)
                && !supplyOrgId.equals(String.valueOf(require.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
    }

    /**
     * Makes the clone a transfer requirement of the supply org when that org is another org of the run: the
     * supply org then requires what the requiring org gets from it. Whether it did.
     */
    public static boolean transferRequire(Set<String> requireOrgs, Object originRequireOrg, String supplyOrgId, RowData supply,
                                          RequireRowData require, RequireRowData transfer, DataBalanceTable detailTbl) {
        if (!requireOrgs.contains(supplyOrgId) || supplyOrgId.equals(String.valueOf(originRequireOrg))) {
            return false;
        }
        // The chain is read from the source requirement, not from the clone.
        updateTransferRequire(transfer, require, require.getString(RequireField.__REQUIRE_ORG_CHAIN__.getName()), originRequireOrg);
        return true;
    }

    /**
     * The transfer requirement is required by the source's supply org, whose supply org is still open; the plan info
     * of the material in that org applies to it.
     */
    public static void updateTransferRequire(RequireRowData transfer, RequireRowData src, String requireOrgChain, Object productionOrg) {
        // The old org's plan info columns are cleared, and the material plan id below, so those of
        // the new org can take their place.
        for (String column : MtPlanInfoModel.requireColumns()) {
            transfer.update(column, null);
        }
        transfer.update(RequireField.__MATERIALPLAN__.getName(), null);
        // The old supply org becomes the requiring org; its own supply org is left open.
        transfer.update(RequireField.PRODUCTIONORGUNIT.getName(), src.getValue(RequireField.SUPPLYORGUNIT.getName()));
        transfer.update(RequireField.SUPPLYORGUNIT.getName(), null);
        transfer.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(),
                requireOrgChain == null || requireOrgChain.isEmpty() ? String.valueOf(productionOrg) : requireOrgChain + "," + productionOrg);
        transfer.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
        // Quantity and balance state are reset, so the clone is balanced anew.
        transfer.setNewQrequireQty(null);
        transfer.setBalanced(false);
    }

    /** Whether a supply's exception numbers take it out of use: out of the calculation range (103). */
    public static boolean removeException(String exceptionNumbers) {
        // Codes are not trimmed here, so " 103" with a space does not count.
        return Arrays.asList(exceptionNumbers.split(",")).contains("103");
    }

    /** A context of the same run for one balance: its tables and scratch state of its own, the rest shared. */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        // A context that is not a CPS one is cast to the MRP one, so any other type throws
        // ClassCastException.
        return ctx instanceof KDCloudCPSEnv ? new KDCloudCPSEnv((KDCloudCPSEnv) ctx) : new KDCloudMRPEnv((KDCloudMRPEnv) ctx);
    }

    /** The value converted to the type of the property; null stays null. */
    public static Object convert(Object value, IDataEntityProperty prop) {
        Class<?> type = prop.getPropertyType();
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Date.class) {
            // Dates go through Long, so a number is taken as milliseconds.
            return new Date(convert(value, 0L));
        }
        Object zero = type == Long.class ? (Object) 0L : type == Integer.class ? (Object) 0 : type == BigDecimal.class ? BigDecimal.ZERO
                : type == Boolean.class ? (Object) Boolean.FALSE : "";
        return convert(value, zero);
    }

    /** Plan order numbers of the run, as many as asked for. */
    public static String[] genBatchPONum(IMRPEnvProvider ctx, String reqOrgId, int size) {
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            // Each number draws from the run's one sequence, so the numbers are unique in the run
            // but need not be consecutive when calls overlap.
            numbers[i] = genPONum(ctx, reqOrgId);
        }
        return numbers;
    }

    /** Whether the quantity is beyond what a balance detail holds. */
    public static boolean isExceededQty(BigDecimal qty) {
        // Compares the absolute value, so a large negative quantity counts as well.
        return qty.abs().compareTo(MAX_DETAIL_QTY) > 0;
    }

    /** Whether a supply's exception numbers put it out of the calculation range. */
    public static boolean hasExceptionSupply(String exceptionNumbers) {
        return removeException(exceptionNumbers);
    }

    /** The exception message cut to the length the details hold; null for none. */
    public static String subExceptionMsg(String msg) {
        // The text "null", as String.valueOf gives for null, counts as no message.
        if (msg == null || "null".equals(msg)) {
            return null;
        }
        return msg.length() > EXCEPTION_MSG_LENGTH ? msg.substring(0, EXCEPTION_MSG_LENGTH) : msg;
    }

    public static String getString(Map<String, Object> info, String key) {
        Object v = info.get(key);
        return v == null ? null : v.toString();
    }

    /** The requirement's original demand date, else its date. */
    private static long originDate(RSMapping mapping) {
        RequireRowData r = mapping.getRequire();
        // A requirement with neither date sorts as 0, before all dated ones.
        return convert(r.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), convert(r.getValue(RequireField.DATE.getName()), 0L));
    }

    /** Sorts the mappings by their requirements' original demand dates. */
    public static void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
        // List.sort is stable, so mappings on the same date keep their order.
        mappings.sort(Comparator.comparingLong(MRPUtil::originDate));
    }

    /**
     * A plan order of the quantity for the requirement, of the id and number given, due on the requirement's date
     * in its supply org (else its org), with its flex property, track number, project, supplier and plan scope.
     */
    public static SimplePlanOrder createPlanOrder(RequireRowData require, BigDecimal qty, Long id, String number) {
        // A missing or non-positive supply org falls back to the production org.
        Long org = convert(require.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        Object supplier = require.getValue(RequireField.__QUOTA_SUPPLIER__.getName());
        SimplePlanOrder po = new SimplePlanOrder();
        po.setId(String.valueOf(id));
        po.setNumber(number);
        po.setQty(qty);
        // The cast expects the date stored as a Long; null passes through.
        po.setSupplyDate((Long) require.getValue(RequireField.DATE.getName()));
        po.setProductOrgUnit(org > 0 ? org : convert(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L));
        po.setAuxProperty(require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        po.setTrackNumber(require.getValue(RequireField.TRACKNUMBER.getName()));
        po.setProject(require.getValue(RequireField.PROJECTNUMBER.getName()));
        // A quota supplier takes precedence over the requirement's own supplier.
        po.setSupplier(supplier != null ? supplier : require.getValue(RequireField.SUPPLIER.getName()));
        po.setPlanScope(require.getValue(RequireField.PLANSCOPE.getName()));
        return po;
    }

    /** A plan order of the quantity for the requirement with a new id and number. */
    public static SimplePlanOrder createPlanOrder(IMRPEnvProvider ctx, RequireRowData require, BigDecimal qty) {
        return createPlanOrder(require, qty, ID.genLongId(), genPONum(ctx, String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName()))));
    }

    /**
     * Records that the plan order also serves the quantity of the mapping's requirement: a detail-only mapping of
     * the requirement with the part of the order as its supply, under the order's id in ctx.getRsMappings().
     */
    public static void addPlanOrderShare(IMRPEnvProvider ctx, RSMapping mapping, SimplePlanOrder po, BigDecimal qty) {
        RSMapping share = mapping.clone();
        share.setrQty(qty);
        share.setChildMappings(null);
        List<RowData> supplys = new ArrayList<>(1);
        // The id is parsed back from the order, so an order's id must hold a long.
        supplys.add(DataMatchUtils.requireToSupply(ctx, mapping.getRequire(), qty, Long.parseLong(po.getId()), po.getNumber()));
        share.setSupplys(supplys);
        // Several shares may gather under one order id.
        ctx.getRsMappings().computeIfAbsent(Long.valueOf(po.getId()), k -> new ArrayList<>()).add(share);
    }

    /** Sizes the mapping's plan orders by the direct lot policy ("A"; the cycle policy "C" orders this way too). */
    public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        splitOrders(ctx, mapping, new DirectLotBatchService(ctx), cache);
    }

    /** Sizes the mapping's plan orders by the fixed lot policy ("B"). */
    public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        splitOrders(ctx, mapping, new FixedBatchService(ctx), cache);
    }

    /**
     * What is left over of the lot-sized orders made before for matching requirements due no later serves the
     * mapping first; for the rest the mapping gets lot-sized plan orders, the first on the mapping itself, each
     * other on a copy of it with no supplies, each order with its lot as the mapping's quantity. What the lots give
     * beyond the rest is left over for the requirements after.
     */
    private static void splitOrders(IMRPEnvProvider ctx, RSMapping mapping, BatchCalcService service, Map<Integer, Boolean> cache) {
        BigDecimal need = mapping.getrQty();
        // Leftovers are used in the map's iteration order; one used up stays in the map at zero.
        for (Map.Entry<RSMapping, BigDecimal> rich : ctx.getRichQtyMap().entrySet()) {
            if (need.signum() <= 0) {
                break;
            }
            // A leftover serves only a requirement due on or after its own, and only one matching
            // it by the quota rules.
            if (rich.getValue().signum() > 0 && originDate(rich.getKey()) <= originDate(mapping)
                    && QuotaAllocationUtil.requireMatch(ctx, rich.getKey(), mapping, cache)) {
                BigDecimal take = need.min(rich.getValue());
                // The leftover is shared out of the first plan order of its mapping.
                addPlanOrderShare(ctx, mapping, rich.getKey().getPoList().get(0), take);
                rich.setValue(rich.getValue().subtract(take));
                need = need.subtract(take);
            }
        }
        // The mapping's quantity becomes what the leftovers did not cover.
        mapping.setrQty(need);
        if (need.signum() <= 0) {
            // Fully covered by leftovers: no new order, and a detail only when the mapping has
            // supplies.
            mapping.setCalDetail(mapping.getSupplys() != null && !mapping.getSupplys().isEmpty());
            return;
        }
        List<BigDecimal> lots = service.calcBatch(need, mapping.getRequire());
        // Starts at minus the need, so after adding every lot it holds the excess. Example: need
        // 18, lots 10 and 10: surplus 2.
        BigDecimal surplus = need.negate();
        RSMapping target = mapping;
        for (int i = 0; i < lots.size(); i++) {
            // The first lot stays on the mapping; each further lot goes on a copy queued as
            // unvisited.
            if (i > 0) {
                target = mapping.clone();
                target.setSupplys(new ArrayList<>());
                ctx.calcBalanceDetails().getUnVisitedMappings().add(target);
            }
            if (target.getPoList() != null) {
                // Orders from an earlier sizing are dropped, so each mapping holds only the order
                // of its own lot.
                target.getPoList().clear();
            }
            SimplePlanOrder po = createPlanOrder(ctx, target.getRequire(), lots.get(i));
            target.addPo(po);
            target.setrQty(lots.get(i));
            target.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), po.getNumber());
            surplus = surplus.add(lots.get(i));
        }
        if (surplus.signum() > 0) {
            // The surplus is recorded on the last lot's mapping, whose order later requirements
            // then share.
            ctx.getRichQtyMap().put(target, surplus);
        }
    }

    /**
     * Merges the mappings of each period of the specified-period setting into one on the period's merge date; a
     * mapping due outside every period stays on its own date.
     */
    public static void dealSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialperiod) {
        // Periods are loaded once per setting id and kept on the context.
        List<MergeCycleVo> cycles = ctx.getSpecialCycleCache().computeIfAbsent(specialperiod, id -> getMergeCycleVos(ctx, id));
        sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>();
        // A TreeMap, so orderCycles visits the groups in key order.
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        for (RSMapping mapping : mappings) {
            Date date = new Date(originDate(mapping));
            Date mergeDate = date;
            for (MergeCycleVo cycle : cycles) {
                // Start and end are both inclusive, and the first period that holds the date wins.
                if (date.compareTo(cycle.getStartDate()) >= 0 && date.compareTo(cycle.getEndDate()) <= 0) {
                    mergeDate = cycle.getMergeDate();
                    break;
                }
            }
            mergeCycle(ctx, mergeDate, groups, mapping, cache);
        }
        orderCycles(ctx, groups, cache);
    }

    /**
     * Merges the mappings into dynamic cycles: a cycle starts at the first demand not yet merged and takes in the
     * matching demands of the next dates, as many dates as the period, each merged on the cycle's first date.
     */
    public static void dealDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, Integer dynamicperiod) {
        sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>();
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        List<DynamicCycleVo> cycles = new ArrayList<>();
        for (RSMapping mapping : mappings) {
            long date = originDate(mapping);
            DynamicCycleVo cycle = null;
            for (DynamicCycleVo c : cycles) {
                long head = originDate(c.getRsMapping());
                // A mapping joins the first cycle whose head it matches: on the head's date
                // always, on another date only while the cycle's count is below the period, and
                // each such join raises the count.
                if ((head == date || c.getCount() < dynamicperiod) && QuotaAllocationUtil.requireMatch(ctx, c.getRsMapping(), mapping, cache)) {
                    cycle = c;
                    c.setCount(c.getCount() + (head == date ? 0 : 1));
                    break;
                }
            }
            if (cycle == null) {
                // A mapping no cycle takes starts a new cycle with itself as head and is merged on
                // its own date.
                cycles.add(new DynamicCycleVo(mapping));
            }
            mergeCycle(ctx, new Date(cycle == null ? date : originDate(cycle.getRsMapping())), groups, mapping, cache);
        }
        orderCycles(ctx, groups, cache);
    }

    /**
     * Merges the mappings into fixed cycles of the period's days, counted from the first demand; the demands of a
     * cycle are merged on its first day.
     */
    public static void dealFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, Integer fixedperiod) {
        sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>();
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        Date start = null;
        for (RSMapping mapping : mappings) {
            Date date = new Date(originDate(mapping));
            if (start == null) {
                start = date;
            }
            // Moves the cycle start on in whole periods until the date falls inside. Example:
            // first demand on day 1, period 7: a demand on day 16 falls in the cycle that starts
            // on day 15.
            while (fixedperiod > 0 && date.compareTo(addDays(start, fixedperiod)) >= 0) {
                start = addDays(start, fixedperiod);
            }
            // A period of zero or less merges each mapping on its own date.
            mergeCycle(ctx, fixedperiod > 0 ? start : date, groups, mapping, cache);
        }
        orderCycles(ctx, groups, cache);
    }

    private static void mergeCycle(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> groups, RSMapping mapping,
                                   Map<Integer, Boolean> cache) {
        // The quantity before merging is recorded once only, so a later merge keeps the first
        // value; orderCycles shares the orders by it.
        if (mapping.getBeforeMergedQty() == null) {
            mapping.setBeforeMergedQty(mapping.getrQty());
        }
        QuotaAllocationUtil.mergeCycleRsMapping(ctx, mergeDate, groups, mapping, cache);
    }

    /**
     * Each cycle's merged mapping gets the plan orders of the cycle, by the direct lot policy; the order serves the
     * other mappings of the cycle.
     */
    private static void orderCycles(IMRPEnvProvider ctx, Map<Long, List<RSMapping>> groups, Map<Integer, Boolean> cache) {
        for (List<RSMapping> heads : groups.values()) {
            for (RSMapping head : heads) {
                splitOrdersByDirectLotPolicy(ctx, head, cache);
                // A head with no children or no orders shares nothing.
                if (head.getChildMappings() == null || head.getPoList() == null) {
                    continue;
                }
                for (RSMapping child : head.getChildMappings()) {
                    // Each child takes its share out of the head's first order, at its quantity
                    // before merging.
                    addPlanOrderShare(ctx, child, head.getPoList().get(0), child.getBeforeMergedQty());
                    child.setCalDetail(child.getSupplys() != null && !child.getSupplys().isEmpty());
                }
            }
        }
    }

    /** The rounding of quantities in the unit: its precision and rounding mode (1 half up, 2 up, 3 down). */
    private static BigDecimal round(IMRPEnvProvider ctx, Object unit, BigDecimal qty) {
        Map<Integer, String> u = ctx.getUnit(unit);
        // Any other mode code, or none, rounds half up. Example: precision 2, mode "2": 1.231
        // gives 1.24.
        RoundingMode mode = "2".equals(u.get(2)) ? RoundingMode.UP : "3".equals(u.get(2)) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        // The precision is read as text; a missing one throws NumberFormatException.
        return qty.setScale(Integer.parseInt(u.get(1)), mode).stripTrailingZeros();
    }

    /** a times b, rounded as the unit rounds. */
    public static BigDecimal multiply2(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b) {
        return round(ctx, unit, a.multiply(b));
    }

    /** a divided by b, rounded as the unit rounds. */
    public static BigDecimal divide(IMRPEnvProvider ctx, Object unit, BigDecimal a, BigDecimal b) {
        // Divides at 20 places before the unit's rounding; a zero divisor throws
        // ArithmeticException.
        return round(ctx, unit, a.divide(b, 20, RoundingMode.HALF_UP));
    }

    /** Drops from the supply rows those out of the calculation range, which no requirement may use. */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require) {
        // Removes in place; only code 103 drops a row, and the requirement is not looked at.
        supplys.removeIf(i -> hasExceptionSupply(String.valueOf(supplyTbl.getValue(SupplyField.__EXCEPTIONNUMBER__.getName(), i))));
    }

    /**
     * A work-in-process order as a supply row and as the requirement it was turned into: the index of the
     * requirement of a supply row (isRequire false) or of the supply of a requirement row (true), matched by bill and
     * entry; null when there is none.
     */
    public static Integer findSupOrReqIndex(IMRPEnvProvider ctx, boolean isRequire, Integer rowIdx) {
        AbstractDataTable<?> from = isRequire ? ctx.requireDatas() : ctx.supplyDatas();
        AbstractDataTable<?> to = isRequire ? ctx.supplyDatas() : ctx.requireDatas();
        // The on-work flag is read from the table searched, under that table's own field name.
        String isOnWork = isRequire ? SupplyField.ISONWORK.getName() : RequireField.__ISONWORK__.getName();
        RowData row = from.fetchRow(rowIdx);
        // A linear scan of the other table; the first matching row wins.
        for (int i = 0; i < to.size(); i++) {
            RowData other = to.fetchRow(i);
            if (convert(other.getValue(isOnWork), Boolean.FALSE)
                    && String.valueOf(row.getValue(RequireField.BILLID.getName())).equals(String.valueOf(other.getValue(SupplyField.BILLID.getName())))
                    && String.valueOf(row.getValue(RequireField.BILLENTRYID.getName())).equals(String.valueOf(other.getValue(SupplyField.BILLENTRYID.getName())))) {
                return i;
            }
        }
        return null;
    }
}
