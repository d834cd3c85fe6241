package kd.mmc.mrp.framework.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPBOMQueryEvent;
import kd.mmc.mrp.framework.mq.event.MRPCPSCalcEvent;
import kd.mmc.mrp.framework.mq.event.MRPCPSWIPEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPRequireQueryEvent;
import kd.mmc.mrp.framework.mq.event.MRPSupplyQueryEvent;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * Runs an MRP calculation from an input file, doing the master's part: it loads the input into the database,
 * creates the run log and the context, sends the calculation events stage by stage and prints what the run
 * produced.
 * <p>
 * Usage: {@code java -jar mrp-calcnode.jar <input.json> [--mq]}. Without --mq each event is resolved alone; with
 * --mq the events go through the run's event manager to the workers, as the MQ delivers them.
 */
public class MRPCalcRunner extends AbstractMRPRunner {
    /** The bill types whose work-in-process orders the complete-set calculation turns into requirements. */
    private static final List<String> WIP_BILLS = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill");
    /** The deepest low-level code a BOM may reach. */
    private static final int MAX_LLC = 99;
    private final JSONObject input;
    private final boolean mq;
    private final PrintStream out;
    /**
     * Ids the in-process acker records with --mq; concurrent, as workers may ack from other
     * threads. Only its size is printed.
     */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private IMRPEnvProvider ctx;
    private MRPEventManager eventManager;
    /**
     * Set by query(); balance and completeSets read it, so query must run first.
     */
    private List<MRPEvent> queries;
    /** The materials the balance stage balanced, level by level. */
    private final List<String> materialIds = new ArrayList<>();

    public MRPCalcRunner(JSONObject input, boolean mq, PrintStream out) {
        this.input = input;
        this.mq = mq;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar mrp-calcnode.jar <input.json> [--mq]");
            System.exit(2);
        }
        // The whole file is read as UTF-8 before parsing.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        // --mq counts only as the second argument.
        boolean mq = args.length > 1 && "--mq".equals(args[1]);
        // Exit code 0 on success, 1 when the run failed, 2 for missing arguments.
        System.exit(new MRPCalcRunner(input, mq, System.out).run() ? 0 : 1);
    }

    public IMRPEnvProvider getContext() {
        return ctx;
    }

    /** Loads the input into the database and creates the run: its log, context and event manager. */
    public IMRPEnvProvider start() {
        // The input rows are saved before the context is created, so the data the run queries is
        // already in the database.
        loadEntities(input.getJSONObject("entities"));
        ctx = MRPIntegrateFactory.initEnv(createRunLog());
        // The cast requires the context's MQ manager to be an MRPEventManager.
        eventManager = (MRPEventManager) ctx.getMQManager();
        // Registered so code holding only a run or manager id can reach them through
        // MRPCalcManager.
        MRPCalcManager.putContext(ctx.getMRPContextId(), ctx);
        MRPCalcManager.putEventManager(eventManager.getId(), eventManager);
        return ctx;
    }

    /** Runs the calculation; false when a worker failed, whose error is printed. */
    public boolean run() throws InterruptedException {
        start();
        out.println("MRP run " + ctx.getRunLogNumber() + (mq ? " (mq" + (isMultiThread() ? ", multi-thread)" : ")") : " (single)"));
        try {
            // Checked only with --mq; single mode resolves the events itself. Unboxing fails when
            // the setting has no value.
            if (mq && !(Boolean) ctx.getCfgValue(EnvCfgItem.MAIN_INST_CALC_ENABLED)) {
                out.println("MRP run " + ctx.getRunLogNumber() + " failed: the master may not calculate (MAIN_INST_CALC_ENABLED false)"
                        + " and no other instance takes the run's events");
                return false;
            }
            boolean cps = input.getJSONObject("plan").getBooleanValue("iscps");
            // Either complete sets, or balance then save; save runs only when balance succeeded.
            if (!query() || !(cps ? completeSets() : balance() && save())) {
                return false;
            }
            if (mq) {
                out.println("mq messages acked: " + acked.size());
            }
            return true;
        } finally {
            // Runs on every exit, including a failed stage or an exception.
            MRPCalcStateManager.setMasterTerminated(ctx.getMRPContextId());
        }
    }

    /**
     * The query stage: the plan's requirement and supply models are loaded into the run's cache, then, after they
     * replied, its BOM models, read from the materials the plan selects or requires.
     */
    public boolean query() throws InterruptedException {
        queries = queryEvents();
        List<MRPEvent> requires = new ArrayList<>();
        List<MRPEvent> resources = new ArrayList<>();
        List<MRPEvent> boms = new ArrayList<>();
        for (MRPEvent event : queries) {
            (event instanceof MRPBOMQueryEvent ? boms : resources).add(event);
            if (event instanceof MRPRequireQueryEvent) {
                requires.add(event);
            }
        }
        // Requirements and supplies must be cached first, as the materials read from them below
        // choose the BOMs.
        if (!send(resources)) {
            return false;
        }
        CacheDatas select = ctx.getService(CacheDatas.class);
        JSONArray chosen = select.isSelectMaterialPlan() ? input.getJSONObject("plan").getJSONArray("materials") : null;
        if (chosen != null || select.isSelectBillPlan()) {
            // Sorted and without duplicates, e.g. input [7, 3] plus required [3, 9] caches [3, 7,
            // 9].
            Set<String> materials = new TreeSet<>();
            if (chosen != null) {
                materials.addAll(chosen.toJavaList(String.class));
            }
            if (select.isSelectBillPlan()) {
                // This list holds no supply queries, so only requirement materials are read.
                materials.addAll(groups(requires, false));
            }
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(materials));
        }
        // Unboxing fails when the setting has no value.
        if ((Boolean) ctx.getCfgValue(EnvCfgItem.FILTER_BOM_BY_REQUIRE_MATERIAL)) {
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()),
                    JSON.toJSONString(groups(requires, false)));
        }
        if (!send(boms)) {
            return false;
        }
        // Printed only after every query replied, as it reads their cached counts.
        printQueries(queries);
        return true;
    }

    /** The balance stage: the materials are balanced level by level, each level after the one above replied. */
    public boolean balance() throws InterruptedException {
        // The BOM is restored before lowLevelCodes reads bomDatas.
        ctx.restoreBOM();
        TreeMap<Integer, List<String>> levels = lowLevelCodes(queries);
        putReserveRecords(levels);
        Map<String, List<String>> groups = replaceGroups();
        List<MRPEvent> balances = new ArrayList<>();
        // TreeMap iterates from level 0 upward, so a parent is balanced and its dependent
        // requirements cached before its parts' level is sent.
        for (Map.Entry<Integer, List<String>> level : levels.entrySet()) {
            List<MRPEvent> events = balanceEvents(level.getKey(), level.getValue(), levels, groups);
            // A failed level stops the stage; deeper levels are not sent.
            if (!send(events)) {
                return false;
            }
            balances.addAll(events);
            // Records all materials of a replied level, group members skipped in balanceEvents
            // too; save reads this list.
            materialIds.addAll(level.getValue());
        }
        printBalances(balances);
        return true;
    }

    /**
     * The reservations of earlier runs and bills (msmod_reserve_record) of the materials to balance, cached per
     * material for the balance as [requirement bill id, its entry id, supply bill id, its entry id, strong
     * quantity, weak quantity].
     */
    private void putReserveRecords(TreeMap<Integer, List<String>> levels) {
        Set<String> mids = new HashSet<>();
        levels.values().forEach(mids::addAll);
        Map<String, List<Object[]>> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPCalcRunner", "msmod_reserve_record",
                "s_materiel,bill_id,billentry_id,bal_id,bal_entryid,base_qty,isweak",
                new QFilter[]{new QFilter("s_materiel", "in", MRPUtil.setStringParseLong(mids))}, null)) {
            for (Row row : ds) {
                BigDecimal qty = row.getBigDecimal("base_qty");
                boolean weak = MRPUtil.convert(row.get("isweak"), Boolean.FALSE);
                // Each record's quantity goes into one slot and the other is zero: a weak record
                // of 5 gives [..., 0, 5], a strong one [..., 5, 0].
                records.computeIfAbsent(String.valueOf(row.getLong("s_materiel")), k -> new ArrayList<>()).add(new Object[]{
                        row.getLong("bill_id"), row.getLong("billentry_id"), row.getLong("bal_id"), row.getLong("bal_entryid"),
                        weak ? BigDecimal.ZERO : qty, weak ? qty : BigDecimal.ZERO});
            }
        }
        // One sub-entry per material under "reserve_record"; materials without records get none.
        records.forEach((mid, rows) -> MRPCacheManager.getInst().putSubData(ctx, "reserve_record",
                MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), mid), JSON.toJSONString(rows)));
    }

    /**
     * The save stage, per balanced material: the plan orders ("po-clear") and collaborative orders
     * ("colPlanBill-clear") of earlier runs that the run replaces are deleted, then its plan orders (""), details
     * ("detail", under one detail header of the run; "simulate" under one simulation detail header for a run whose
     * custom parameters hold "simulationbillid") and reserves ("reserve") are saved. Prints the saved plan orders
     * and the detail rows per material.
     */
    public boolean save() throws InterruptedException {
        String outputType = ctx.getService(RequireDataModel.class).getOutputType();
        boolean simulation = ctx.getCustomParams("simulationbillid") != null;
        String detailEntity = simulation ? "mrp_simulationdetail" : "mrp_calcdetail";
        // One header for the whole run, saved before the events so every save event can carry its
        // id, read after the save.
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(detailEntity);
        head.set("number", ctx.getRunLogNumber());
        head.set("org", ctx.getPlanOrgId());
        SaveServiceHelper.save(new DynamicObject[]{head});
        long headId = head.getLong("id");
        Map<String, List<Long>> orders = new HashMap<>();
        Map<String, List<Long>> collOrders = new HashMap<>();
        // Reads the ids the balance cached for each balanced material; materials without a cached
        // entry get no clear.
        if (ctx.getService(CacheDatas.class).isSelectBillPlan()) {
            // The balance found the orders of the selected bills and removed their reservations.
            for (String mid : materialIds) {
                cachedIds(orders, mid, MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), mid));
                cachedIds(collOrders, mid, MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), mid));
            }
        } else {
            earlierOrders(orders, collOrders);
        }
        // All clears are sent and awaited before any save, so earlier orders are deleted before
        // the run's own are saved.
        List<MRPEvent> clears = new ArrayList<>();
        List<MRPEvent> saves = new ArrayList<>();
        for (String mid : materialIds) {
            // No clear event when the material has no earlier orders.
            addClear(clears, mid, "po-clear", orders.get(mid), headId);
            addClear(clears, mid, "colPlanBill-clear", collOrders.get(mid), headId);
            // An empty method name is the plan-order save.
            saves.add(saveEvent(mid, "", headId));
            saves.add(saveEvent(mid, simulation ? "simulate" : "detail", headId));
            saves.add(saveEvent(mid, "reserve", headId));
        }
        if (!send(clears) || !send(saves)) {
            return false;
        }
        printSaved(outputType, detailEntity, headId);
        return true;
    }

    private void cachedIds(Map<String, List<Long>> ids, String mid, String key) {
        String json = MRPCacheManager.getInst().getData(ctx, key);
        // A missing key leaves the material out of the map.
        if (json != null) {
            ids.put(mid, JSON.parseArray(json, Long.class));
        }
    }

    private void addClear(List<MRPEvent> clears, String mid, String method, List<Long> ids, long headId) {
        if (ids != null) {
            MRPEvent clear = saveEvent(mid, method, headId);
            // The ids go as a JSON array string.
            clear.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, JSON.toJSONString(ids));
            clears.add(clear);
        }
    }

    /**
     * The orders of earlier runs a whole-plan run deletes, by balanced material, found with the clear rules of the
     * select-bill clear of the balance: the plan orders of the run's orgs that are not audited, the audited ones too
     * under "isautodropplanbill" when their type is in "auditordertype", and the collaborative orders not audited.
     * Their reservations are removed.
     */
    private void earlierOrders(Map<String, List<Long>> orders, Map<String, List<Long>> collOrders) {
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        PlanModel plan = ctx.getService(PlanModel.class);
        List<String> orderTypes = new ArrayList<>();
        // Comma list with blank items dropped: "A,,B" gives [A, B]; the default "" gives none.
        for (String type : ((String) plan.getPlanDataByParam("auditordertype", "")).split(",")) {
            if (!type.trim().isEmpty()) {
                orderTypes.add(type);
            }
        }
        QFilter supplyOrgs = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(plan.getSupplyorgs()));
        List<QFilter> base = MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx,
                new QFilter("org", "in", MRPUtil.setStringParseLong(plan.getRequirorgs())), supplyOrgs);
        // A copy, so the material filter stays out of base, from which the audited filters are
        // built.
        List<QFilter> filters = new ArrayList<>(base);
        filters.add(new QFilter("material", "in", MRPUtil.setStringParseLong(new HashSet<>(materialIds))));
        // Plan orders are queried before supplyOrgs is renamed and status filters are added below;
        // those changes are meant for the collaborative query.
        queryOrders(require.getOutputType(), filters, orders);
        // Audited orders are added only when the flag is set and at least one type is given;
        // unboxing fails when the flag has no value.
        if ((Boolean) plan.getPlanDataByParam("isautodropplanbill", false) && !orderTypes.isEmpty()) {
            queryOrders(require.getOutputType(), MRPClearDataUtil.getDeleteAuditBillFilters(base, filters, orderTypes), orders);
        }
        // The collaborative order holds the supply org in supplyorg.
        supplyOrgs.__setProperty("supplyorg");
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(filters);
        queryOrders(require.getOutputCollaborativeorder(), filters, collOrders);
    }

    /** Adds the ids of the orders the filters find to those of their material, and removes their reservations. */
    private void queryOrders(String entity, List<QFilter> filters, Map<String, List<Long>> orders) {
        // Ids of all materials, so reservations are removed in one call; it is made even when
        // nothing was found.
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPCalcRunner", entity, "id,material", filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                orders.computeIfAbsent(String.valueOf(row.getLong("material")), k -> new ArrayList<>()).add(row.getLong("id"));
                ids.add(row.getLong("id"));
            }
        }
        ReserveUtil.reserveRemoveByBillId(ids, ctx.getRunLogNumber());
    }

    /** The saved plan orders of the run's orgs, by number, and the detail rows under the run's header per material. */
    private void printSaved(String outputType, String detailEntity, long headId) {
        // Lists every plan order of the run's requirement orgs, not only those this run saved.
        QFilter orgs = new QFilter("org", "in", MRPUtil.setStringParseLong(ctx.getRequirorgs()));
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPCalcRunner", outputType, "billno,material,qty,startdate,enddate",
                new QFilter[]{orgs}, "billno")) {
            for (Row po : ds) {
                out.println("saved " + planOrderLine(po.getString("billno"), po.getLong("material"), po.getBigDecimal("qty"),
                        (Date) po.get("startdate"), (Date) po.get("enddate")));
            }
        }
        // Sorted by material id for a stable print.
        Map<Long, Integer> details = new TreeMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPCalcRunner", detailEntity, "entryentity.material",
                new QFilter[]{new QFilter("id", "=", headId)}, null)) {
            // One count per entry row: three rows of material 7 give 7 → 3.
            ds.forEach(row -> details.merge(row.getLong("entryentity.material"), 1, Integer::sum));
        }
        String kind = "mrp_simulationdetail".equals(detailEntity) ? "simulation details" : "details";
        details.forEach((mid, count) -> out.println("saved " + kind + " of material " + mid + ": " + count + " rows"));
    }

    private MRPEvent saveEvent(String materialId, String method, long headId) {
        MRPEvent event = new MRPDataSaveEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, method);
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, headId);
        return event;
    }

    private boolean isMultiThread() {
        return (Boolean) ctx.getCfgValue(EnvCfgItem.MULTI_THREAD_ENABLED);
    }

    /** Seeds the database with the input's rows; an array under an entry key holds that entry's rows. */
    private void loadEntities(JSONObject entities) {
        for (String entity : entities.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            // Each entity must map to an array of JSON objects.
            for (Object row : entities.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                JSONObject values = (JSONObject) row;
                for (String key : values.keySet()) {
                    // A key that names an entry of the entity holds an array of entry rows; any
                    // other key is set as a field.
                    if (EntityMetadataCache.getDataEntityType(entity).getEntries().containsKey(key)) {
                        for (Object entryRow : values.getJSONArray(key)) {
                            // Entry objects are created under the "entity.entry" name.
                            DynamicObject entry = ORM.create().newDynamicObject(entity + "." + key);
                            ((JSONObject) entryRow).forEach(entry::set);
                            obj.getDynamicObjectCollection(key).add(entry);
                        }
                    } else {
                        obj.set(key, values.get(key));
                    }
                }
                objs.add(obj);
            }
            // One save per entity.
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** The run log of a new run, in calculation ("D"), holding the run's config and plan. */
    private DynamicObject createRunLog() {
        // With --mq the input's own config object is changed.
        JSONObject config = input.containsKey("config") ? input.getJSONObject("config") : new JSONObject();
        if (mq) {
            // The MQ delivers to workers that stay up for the whole run and reply through the event manager.
            config.put(EnvCfgItem.USE_DISTRIBUTION_MODE.name(), true);
        }
        JSONObject params = new JSONObject();
        params.put("config", config);
        params.put("plan", input.getJSONObject("plan"));
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
        String mrpId = UUID.randomUUID().toString();
        // The number takes the first 8 characters of the id, e.g. MRP-1a2b3c4d; mrpid keeps the
        // full id.
        runLog.set("number", "MRP-" + mrpId.substring(0, 8));
        runLog.set("mrpid", mrpId);
        runLog.set("calculatestatus", "D");
        runLog.set("params", params.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        return runLog;
    }

    private List<MRPEvent> queryEvents() {
        JSONObject plan = input.getJSONObject("plan");
        List<MRPEvent> events = new ArrayList<>();
        for (Object id : plan.getJSONArray("requiremodels")) {
            // Events are made in requirement, supply, BOM order.
            events.add(withModel(new MRPRequireQueryEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId()), id));
        }
        for (Object id : plan.getJSONArray("supplymodels")) {
            events.add(withModel(new MRPSupplyQueryEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId()), id));
        }
        for (Object id : plan.getJSONArray("bommodels")) {
            events.add(withModel(new MRPBOMQueryEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId()), id));
        }
        CacheDatas select = ctx.getService(CacheDatas.class);
        JSONArray materials = select.isSelectMaterialPlan() ? plan.getJSONArray("materials") : null;
        JSONObject selectBills = select.isSelectBillPlan() ? plan.getJSONObject("selectbills") : null;
        for (MRPEvent event : events) {
            // Model ids must be numeric; Long.valueOf throws otherwise.
            String modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
            event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, select.isSelectMaterialPlan());
            QFilter filter = null;
            // The material filter applies to requirement queries only.
            if (materials != null && event instanceof MRPRequireQueryEvent) {
                filter = new QFilter(DataSourceUtil.getSrcMaterialField(config, RequireField.MATERIAL.getName()), "in",
                        materials.toJavaList(Long.class));
            }
            // selectbills is keyed by the model id as a string.
            if (selectBills != null && selectBills.containsKey(modelId)) {
                // [billId, billEntryId] pairs, the ids written as Longs (5002L) as the readers compare them with the rows' ids
                List<Object[]> bills = new ArrayList<>();
                List<Long> entryIds = new ArrayList<>();
                // The full pair goes into the cache; only the entry id goes into the query filter.
                for (Object pair : selectBills.getJSONArray(modelId)) {
                    bills.add(((JSONArray) pair).toJavaList(Long.class).toArray());
                    entryIds.add(((JSONArray) pair).getLong(1));
                }
                MRPCacheManager.getInst().putSubData(ctx, "selectbills", MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(), modelId),
                        JSON.toJSONString(bills, SerializerFeature.WriteClassName));
                QFilter entries = new QFilter(DataSourceUtil.getSrcMaterialField(config, RequireField.BILLENTRYID.getName()), "in", entryIds);
                // With both selected materials and bills, a row must match both filters.
                filter = filter == null ? entries : filter.and(entries);
            }
            if (filter != null) {
                // Serialized so the filter travels in the event's params.
                event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, filter.toSerializedString());
            }
        }
        return events;
    }

    private static MRPEvent withModel(MRPEvent event, Object modelId) {
        // Stored as a string whatever its JSON type, e.g. 1001 becomes "1001".
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, String.valueOf(modelId));
        return event;
    }

    /** Sends the events of a stage and waits for their replies; false, with the error printed, when one failed. */
    public boolean send(List<MRPEvent> events) throws InterruptedException {
        if (mq) {
            for (MRPEvent event : events) {
                // All events are published before polling; this thread then takes events itself
                // and resolves them.
                eventManager.publishCalcEvent(event, true);
            }
            MessageAcker acker = acked::add;
            // Ends when every event replied or any event failed.
            while (!eventManager.isFailed() && !eventManager.hasReplied(events)) {
                // The timeout of 100 lets the loop recheck failure and replies even when no event
                // comes.
                MRPEvent event = eventManager.pollCalcEvent(100);
                if (event != null) {
                    MRPCalcWorker.getOrCreateWorkder(event).resolveByMQ(event, acker, event.getEventId());
                }
            }
            // Still waits for the replies, also after the loop ended on a failure.
            eventManager.awaitReplies(events);
        } else {
            // Single mode resolves the events in order on this thread and stops at the first
            // failure.
            for (int i = 0; i < events.size() && !eventManager.isFailed(); i++) {
                MRPCalcWorker.resolveAlone(events.get(i));
            }
        }
        if (eventManager.isFailed()) {
            // Only the first line of the error is printed; \R matches any line break.
            out.println("MRP run " + ctx.getRunLogNumber() + " failed: " + eventManager.getErrMsg().split("\\R", 2)[0]);
            return false;
        }
        return true;
    }

    /**
     * The materials of the run by their low-level code: the materials of the queried requirements and supplies and
     * of the BOMs; a part's code is one more than the deepest of its parents', a material no BOM uses has 0.
     */
    private TreeMap<Integer, List<String>> lowLevelCodes(List<MRPEvent> queries) {
        Map<String, Integer> codes = new TreeMap<>();
        // Queried materials start at 0 even when no BOM names them.
        groups(queries, false).forEach(mid -> codes.put(mid, 0));
        List<String[]> uses = new ArrayList<>();
        for (int i = 0; i < ctx.bomDatas().size(); i++) {
            Object parent = ctx.bomDatas().fetchRow(i).getValue(BOMField.MATERIAL.getName());
            Object child = ctx.bomDatas().fetchRow(i).getValue(BOMField.CHILDMATERIAL.getName());
            // BOM rows without a parent or a child are left out.
            if (parent != null && child != null) {
                uses.add(new String[]{parent.toString(), child.toString()});
                codes.putIfAbsent(parent.toString(), 0);
                codes.putIfAbsent(child.toString(), 0);
            }
        }
        // Repeats until no code rises: with A→B, B→C and A→C, C ends at 2, not 1.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (String[] use : uses) {
                int code = codes.get(use[0]) + 1;
                if (code > codes.get(use[1])) {
                    // In a BOM cycle the codes would rise forever; the cap ends the loop with an
                    // error.
                    if (code > MAX_LLC) {
                        throw new MRPBizException(Errors.getOverflowMaxLlc(), new Object[0]);
                    }
                    codes.put(use[1], code);
                    changed = true;
                }
            }
        }
        TreeMap<Integer, List<String>> levels = new TreeMap<>();
        // Levels come out ascending, and each level's materials in id order, since codes is
        // sorted.
        codes.forEach((mid, code) -> levels.computeIfAbsent(code, k -> new ArrayList<>()).add(mid));
        return levels;
    }

    /** The materials the queries cached rows of: of the supply queries only, or of the requirement queries too. */
    private Set<String> groups(List<MRPEvent> queries, boolean suppliesOnly) {
        Set<String> mids = new TreeSet<>();
        for (MRPEvent event : queries) {
            // && binds before ||: supply queries always count, requirement queries only when
            // suppliesOnly is false.
            if (event instanceof MRPSupplyQueryEvent || !suppliesOnly && event instanceof MRPRequireQueryEvent) {
                String groups = MRPCacheManager.getInst().getData(ctx,
                        MRPRuntimeConsts.getSeparateKey(event.getEventId(), event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString()));
                // The query cached its model's material ids as a JSON array.
                mids.addAll(JSON.parseArray(groups, String.class));
            }
        }
        return mids;
    }

    /**
     * The complete-set stage (plan "iscps"): the work-in-process supplies of each material are turned into
     * requirements, one event per material and bill type, then each material's requirements are worked out, one
     * material after the other. Prints per requirement the quantity the supplies complete and the date they do.
     */
    public boolean completeSets() throws InterruptedException {
        ctx.restoreBOM();
        boolean selectBillPlan = ctx.getService(CacheDatas.class).isSelectBillPlan();
        List<MRPEvent> wips = new ArrayList<>();
        // Supply materials only, times every WIP bill type: 3 materials give 12 events.
        for (String mid : groups(queries, true)) {
            for (String entity : WIP_BILLS) {
                MRPEvent event = new MRPCPSWIPEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId());
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, mid);
                event.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, entity);
                event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, selectBillPlan);
                wips.add(event);
            }
        }
        if (!send(wips)) {
            return false;
        }
        // One formatter for this method's prints only.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (String mid : groups(queries, false)) {
            MRPEvent event = new MRPCPSCalcEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId());
            event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, mid);
            // One material per send, so its result is read right after its own reply, and a
            // failure stops the materials after it.
            if (!send(Collections.singletonList(event))) {
                return false;
            }
            for (Object r : JSON.parseArray(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCPSResultKey(mid)))) {
                JSONObject result = (JSONObject) r;
                // A missing or zero cpsdate prints "-".
                long date = result.getLongValue("cpsdate");
                String line = result.getString("billentryseq") == null ? "" : " line " + result.getString("billentryseq");
                // Quantities print without trailing zeros: 5.000 prints as 5.
                out.println("complete set of " + result.getString("billno") + line + " (material " + mid
                        + "): " + result.getBigDecimal("completeqty").stripTrailingZeros().toPlainString() + " of "
                        + result.getBigDecimal("qty").stripTrailingZeros().toPlainString() + ", by " + (date > 0 ? day.format(new Date(date)) : "-")
                        + (result.getBooleanValue("conflict") ? ", in conflict" : "")
                        + (result.getString("exceptionnumber") != null ? ", exception " + result.getString("exceptionnumber") : ""));
            }
        }
        return true;
    }

    /** The BOM table's main-material groups, by each member: the main material first, then its substitutes. */
    private Map<String, List<String>> replaceGroups() {
        Map<String, List<String>> groups = new HashMap<>();
        for (ReplaceStruct struct : ctx.bomDatas().getMainMaterialGroup().values()) {
            if (struct.getMainReplaceM() != null) {
                // Every member maps to the same list, so a group looked up through any member is
                // one object.
                List<String> group = groups.computeIfAbsent(String.valueOf(struct.getMainReplaceM().getMaterial()),
                        k -> new ArrayList<>(Collections.singletonList(k)));
                for (ReplaceMaterialStruct m : struct.getReplaceMs()) {
                    String mid = String.valueOf(m.getMaterial());
                    // Duplicates are skipped; a substitute already mapped to another group keeps
                    // that mapping.
                    if (!group.contains(mid)) {
                        group.add(mid);
                        groups.putIfAbsent(mid, group);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * The balance events of a level: one per material, but a main material and its substitutes (the groups) are
     * balanced together in one event of the main material at the group's deepest level.
     */
    private List<MRPEvent> balanceEvents(int llc, List<String> materialIds, TreeMap<Integer, List<String>> levels,
                                         Map<String, List<String>> groups) {
        Set<List<String>> sent = new HashSet<>();
        List<MRPEvent> events = new ArrayList<>();
        for (String mid : materialIds) {
            List<String> group = groups.get(mid);
            // Skipped when a member sits at a deeper level, so the group is balanced once at its
            // deepest level; also skipped when already sent at this level.
            if (group != null && (levels.tailMap(llc, false).values().stream().anyMatch(l -> !Collections.disjoint(l, group))
                    || !sent.add(group))) {
                continue;
            }
            MRPEvent event = new MRPDataBalanceEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, eventManager.getId());
            // A group's event carries its main material.
            event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, group == null ? mid : group.get(0));
            if (group != null) {
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP, JSON.toJSONString(group));
            }
            event.setParam(MultiThreadCacheKey.KEY_LLC, llc);
            events.add(event);
        }
        return events;
    }

    /** Per material: its balance's replies and the plan orders it cached. */
    private void printBalances(List<MRPEvent> balances) {
        for (MRPEvent event : balances) {
            String mid = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
            Object group = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
            out.println("balance material " + mid + (group == null ? "" : " with its substitutes " + group) + " (llc " + event.getParam(MultiThreadCacheKey.KEY_LLC) + "): requires "
                    + event.getParam(MultiThreadCacheKey.KEY_REPLY_RC) + ", supplies " + event.getParam(MultiThreadCacheKey.KEY_REPLY_SC)
                    + ", details [requires, supplies, details, dependents] " + event.getParam(MultiThreadCacheKey.KEY_DETAILS));
            List<Map<String, Object>> orders = new ArrayList<>();
            // The plan orders of every member of the group.
            for (String m : group == null ? Collections.singletonList(mid) : JSON.parseArray(group.toString(), String.class)) {
                MRPCacheManager.getInst().getPlanOrders(ctx, m).forEachRemaining(orders::add);
            }
            for (Map<String, Object> po : orders) {
                // A missing quantity prints as 0; a missing date prints as new Date(0).
                out.println("  " + planOrderLine(po.get("billno"), po.get("material"), MRPUtil.convert(po.get("qty"), BigDecimal.ZERO),
                        new Date(MRPUtil.convert(po.get("startdate"), 0L)), new Date(MRPUtil.convert(po.get("enddate"), 0L))));
            }
        }
    }

    /** A plan order as the runner prints it, balanced or saved: number, material, quantity, start and end dates. */
    private static String planOrderLine(Object billno, Object material, BigDecimal qty, Date start, Date end) {
        // A formatter per call, as SimpleDateFormat instances are not safe to share across
        // threads.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return "plan order " + billno + ": material " + material + ", qty " + qty.stripTrailingZeros().toPlainString()
                + ", start " + day.format(start) + ", end " + day.format(end);
    }

    private void printQueries(List<MRPEvent> queries) {
        for (MRPEvent event : queries) {
            String modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
            // The prefix also names the sub-data the rows were cached under.
            String prefix = event instanceof MRPRequireQueryEvent ? "require-" : event instanceof MRPSupplyQueryEvent ? "supply-" : "bom-";
            String rows = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId));
            // Drops the trailing dash: "require-" prints as "require".
            out.println("query model " + modelId + " (" + prefix.substring(0, prefix.length() - 1) + "): " + rows + " rows");
            String groups = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId));
            // Groups print in sorted order.
            for (String group : new TreeSet<>(JSON.parseArray(groups, String.class))) {
                String data = MRPCacheManager.getInst().getSubData(ctx, prefix + group, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""));
                out.println("  " + prefix + group + ": " + JSONArray.parseArray(data).size() + " rows");
            }
        }
    }
}
