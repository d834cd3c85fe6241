/*
 * Holds the state of one MRP run: the plan JSON and config it reads settings from, a registry of
 * services keyed by class, the requirement, supply and BOM tables, the work calendar, and scratch
 * maps the calculation steps fill. Rows reach the tables through restoreTableDatas, which lays
 * each source row out in the table's columns and fills defaults from the model's data config. The
 * two loadMaterialExtProps passes then fill still-empty columns from the material plan info. Most
 * getters read plan keys on each call and fall back to a default when the key is absent. The copy
 * constructor gives a balance its own tables and scratch maps while sharing settings, services and
 * caches. restore registers the context and loads the BOM; tearDown empties the services and
 * tables.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowLayouts;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPSdkEnv;

/**
 * The context of one MRP run, built by MRPIntegrateFactory from the run log.
 */
public class KDCloudMRPEnv implements IMRPEnvProvider, IMRPSdkEnv {
    private static final Log logger = LogFactory.getLog(KDCloudMRPEnv.class);
    /**
     * Column name to Java type for each row kind. The keys choose the table columns, and the types
     * drive RowLayouts.normalize when rows are loaded.
     */
    private static final Map<String, Class<?>> REQUIRE_TYPES = RowLayouts.REQUIRE_TYPES;
    private static final Map<String, Class<?>> SUPPLY_TYPES = RowLayouts.SUPPLY_TYPES;
    private static final Map<String, Class<?>> BOM_TYPES = RowLayouts.BOM_TYPES;
    private final DynamicObject runLog;
    /**
     * Taken from the run log's "mrpid"; it names the event manager's channel and is the key
     * restore registers the context under.
     */
    private final String mrpContextId;
    private final Map<EnvCfgItem, Object> config;
    private final JSONObject plan;
    /**
     * Concurrent and shared by reference with every copy, so a service put through one context is
     * seen by all, and a clear in any of them empties it for all.
     */
    private final Map<Class<?>, Object> services;
    private final IMRPEventManager mqManager;
    /** The material of the event each worker thread resolves. */
    private final ThreadLocal<Long> currentResolveMaterial;
    /**
     * Own per context: the copy constructor builds fresh tables, so rows loaded into a copy never
     * reach the source.
     */
    private final RequirementDataTable requireTbl;
    private final SupplymentDataTable supplyTbl;
    /** Replaced whole by restoreBOM, so a copy taken meanwhile reads either the old rows or the new ones. */
    private volatile BOMStructDataTable bomTbl;
    private final MRPWorkCalendarManager dateManager;
    /**
     * Loaded mrp_resource_dataconfig objects by model id; each is loaded once and then shared with
     * copies.
     */
    private final Map<String, DynamicObject> dataConfigs;
    private final Map<String, MergeDataTable> mergeTables;
    /**
     * Seeded from the plan, shared with copies, and written to by the complete-set context's
     * putCustomParams.
     */
    protected final Map<String, Object> customParams;
    /**
     * The scratch state from here on is not passed to copies, so each copy starts with these
     * empty.
     */
    private final DataBalanceTable balanceDetails = new DataBalanceTable();
    private final Map<String, Object> localParams = new HashMap<>();
    private final Map<String, RequireRowData> invPlanKey2Require = new HashMap<>();
    private final Map<String, BigDecimal> poNum2InvRequireQty = new HashMap<>();
    private final Map<String, Map<String, BigDecimal>> supplyOccupyQty = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> reserveCacheData = new HashMap<>();
    private final Map<String, Integer> po2BomIdx = new HashMap<>();
    private final Map<String, Set<String>> removePlanOrders = new HashMap<>();
    private final Map<RSMapping, BigDecimal> richQtyMap = new LinkedHashMap<>();
    private final Map<Long, List<MergeCycleVo>> specialCycleCache = new HashMap<>();
    private final Map<Long, List<RSMapping>> rsMappings = new LinkedHashMap<>();
    private final FlexDataTable flexDataTable = new FlexDataTable();
    /** The plan's bill split strategies, read on first use. */
    private Map<String, BillSplitStrategy> strategys;
    private IMRPCalcNetDemandPlugin netDemandPlugin;
    /**
     * Volatile, so a stop set on one thread is seen by workers checking testEnvStatus. A copy
     * takes the flag's value only when it is made.
     */
    private volatile boolean shutdown;

    public KDCloudMRPEnv(DynamicObject runLog, Map<EnvCfgItem, Object> config, JSONObject plan) {
        this.runLog = runLog;
        this.mrpContextId = runLog.getString("mrpid");
        this.config = config;
        this.plan = plan;
        this.services = new ConcurrentHashMap<>();
        this.mqManager = new MRPEventManager(mrpContextId);
        this.currentResolveMaterial = new ThreadLocal<>();
        // Columns are the layout's columns in their order, followed by every CommonField name the
        // layout lacks.
        this.requireTbl = new RequirementDataTable(this, withCommonColumns(REQUIRE_TYPES));
        this.supplyTbl = new SupplymentDataTable(this, withCommonColumns(SUPPLY_TYPES));
        // The BOM table gets only the BOM layout columns, without the common ones.
        this.bomTbl = new BOMStructDataTable(this, BOM_TYPES.keySet());
        // Non-work days as ISO dates. The TreeSet sorts them and drops duplicates, and a malformed
        // entry makes LocalDate.parse throw, so construction fails.
        TreeSet<LocalDate> nonWorkDays = new TreeSet<>();
        if (plan.containsKey("nonworkdays")) {
            for (String day : plan.getJSONArray("nonworkdays").toJavaList(String.class)) {
                nonWorkDays.add(LocalDate.parse(day));
            }
        }
        this.dateManager = new MRPWorkCalendarManager(this, nonWorkDays);
        this.dataConfigs = new ConcurrentHashMap<>();
        this.mergeTables = new ConcurrentHashMap<>();
        // ConcurrentHashMap refuses null keys and values, so a null in the plan's "customparams"
        // throws here.
        this.customParams = new ConcurrentHashMap<>(plan.containsKey("customparams") ? plan.getJSONObject("customparams") : new HashMap<>());
    }

    /**
     * A context of the same run for one balance: its tables (the BOM rows of the source in a table of its own) and
     * scratch state are its own; its settings, services, cache and calendars are the source's.
     */
    public KDCloudMRPEnv(KDCloudMRPEnv src) {
        this.runLog = src.runLog;
        this.mrpContextId = src.mrpContextId;
        this.config = src.config;
        this.plan = src.plan;
        this.services = src.services;
        this.mqManager = src.mqManager;
        this.currentResolveMaterial = src.currentResolveMaterial;
        // New empty requirement and supply tables; only the BOM rows come from the source.
        this.requireTbl = new RequirementDataTable(this, withCommonColumns(REQUIRE_TYPES));
        this.supplyTbl = new SupplymentDataTable(this, withCommonColumns(SUPPLY_TYPES));
        this.bomTbl = new BOMStructDataTable(this, BOM_TYPES.keySet());
        // Reads the volatile source table once, so the copy gets a consistent set of rows even
        // while restoreBOM swaps the table.
        this.bomTbl.restoreDatas(src.bomTbl.getSrcDatas().getDatas());
        this.dateManager = src.dateManager;
        this.dataConfigs = src.dataConfigs;
        this.mergeTables = src.mergeTables;
        this.customParams = src.customParams;
        this.shutdown = src.shutdown;
    }

    private static LinkedHashSet<String> withCommonColumns(Map<String, Class<?>> types) {
        // LinkedHashSet keeps the layout order and ignores a common field that is already a layout
        // column.
        LinkedHashSet<String> columns = new LinkedHashSet<>(types.keySet());
        for (CommonField field : CommonField.values()) {
            columns.add(field.name());
        }
        return columns;
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public void onMasterLost() {
        // Only logs; the run's state is left unchanged.
        logger.warn("MRP run " + getRunLogNumber() + " (ctxId=" + mrpContextId + ") lost its master");
    }

    @Override
    public void tearDown() {
        // Services are shared, so a teardown of a copy also empties the source's registry.
        services.clear();
        requireTbl.clear();
        supplyTbl.clear();
        bomTbl.clear();
    }

    /** Registers the context built on this worker node, so the pool threads of the run find it, and loads the BOM. */
    @Override
    public void restore(String mrpContextId) {
        // Registered before the BOM load, so threads can already look the context up while the BOM
        // is loading.
        MRPCalcManager.putContext(mrpContextId, this);
        restoreBOM();
    }

    /** Loads the rows every BOM model's query cached. */
    @Override
    public void restoreBOM() {
        // The table is filled completely before it is assigned, so readers of the volatile field
        // see either the old table or the new one, never a half-filled one.
        BOMStructDataTable table = new BOMStructDataTable(this, BOM_TYPES.keySet());
        table.restoreDatas(MRPCacheManager.getInst().getBOMTableSrcDataByGroup(this, null));
        bomTbl = table;
    }

    @Override
    public IMRPEventManager getMQManager() {
        return mqManager;
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        return config.get(item);
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        // The ThreadLocal object is shared with copies, so a thread's material is seen through any
        // of them. Null clears it, and a non-numeric id throws NumberFormatException.
        currentResolveMaterial.set(materialId == null ? null : Long.valueOf(materialId));
    }

    @Override
    public Long getCurrentResolveMaterial() {
        return currentResolveMaterial.get();
    }

    @Override
    public MRPDataFetcher createDataFetcher() {
        return new MRPDataFetcher();
    }

    @Override
    public IMRPDataSourceResolver getDataSourceResolver() {
        return null;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        // Looks up by the exact class given, not by a supertype; Class.cast passes null through,
        // so an unregistered service yields null.
        return cls.cast(services.get(cls));
    }

    public <T> void putService(Class<T> cls, T service) {
        // A later put for the same class replaces the earlier service.
        services.put(cls, service);
    }

    @Override
    public RequirementDataTable requireDatas() {
        return requireTbl;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplyTbl;
    }

    @Override
    public BOMStructDataTable bomDatas() {
        return bomTbl;
    }

    @Override
    public void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows, boolean isRequire) {
        AbstractDataTable<?> table = isRequire ? requireTbl : supplyTbl;
        Map<String, Class<?>> types = isRequire ? REQUIRE_TYPES : SUPPLY_TYPES;
        ResType type = isRequire ? ResType.REQUIRE : ResType.SUPPLY;
        Map<String, Integer> colIdx = table.getColIdx();
        // A model id of null or the text "null" means the rows already come in the table's own
        // column order, so no metas or data config are needed.
        boolean ownLayout = modelId == null || String.valueOf((Object) null).equals(modelId);
        String[] metas = ownLayout ? null : metas(eventId, modelId);
        // The data config is loaded once per model id and reused by later calls and by copies.
        DynamicObject dataConfig = ownLayout ? null : dataConfigs.computeIfAbsent(modelId,
                id -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "mrp_resource_dataconfig"));
        String billEntity = isRequire ? RequireField.BILL_ENTITY.getName() : SupplyField.BILL_ENTITY.getName();
        // Decided once per call: only requirement rows of a select-bill plan record their source
        // entries.
        boolean recordBillEntry = isRequire && getService(CacheDatas.class).isSelectBillPlan();
        for (Object[] row : rows) {
            Object[] values;
            if (ownLayout) {
                values = new Object[colIdx.size()];
                // Each value is taken from the same index in the source row. For example, a
                // 3-value row in a 10-column table leaves columns 3 to 9 null.
                for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
                    int i = col.getValue();
                    values[i] = i < row.length ? RowLayouts.normalize(row[i], types.get(col.getKey())) : null;
                }
            } else {
                // Otherwise the metas say which of the table's columns each source value belongs
                // to.
                values = RowLayouts.toLayout(row, metas, colIdx, types);
                // Stamps every row with the model it came from, so later steps can tell the data
                // sources apart.
                values[colIdx.get(CommonField.__MODEL_ID__.name())] = modelId;
                values[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = dataConfig.getString("number");
                // A row that names no bill entity takes the entity of its model's data config.
                if (values[colIdx.get(billEntity)] == null) {
                    values[colIdx.get(billEntity)] = dataConfig.getString("entity");
                }
                if (!isRequire && values[colIdx.get(SupplyField.ISSTORAGEDATA.getName())] == null) {
                    values[colIdx.get(SupplyField.ISSTORAGEDATA.getName())] = dataConfig.get("isstorage");
                }
                // On-hand stock with no date of its own is there from the plan date on.
                if (!isRequire && Boolean.TRUE.equals(values[colIdx.get(SupplyField.ISSTORAGEDATA.getName())])
                        && values[colIdx.get(SupplyField.DATE.getName())] == null) {
                    // The value stored is epoch milliseconds of the start of the plan day.
                    values[colIdx.get(SupplyField.DATE.getName())] = getPlanDate().getTime();
                }
            }
            // Every requirement keeps an original demand date; when the source gives none, it is
            // the row's DATE.
            if (isRequire && values[colIdx.get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] == null) {
                values[colIdx.get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = values[colIdx.get(RequireField.DATE.getName())];
            }
            // A requirement no priority step reaches still has its place in the walk over the priorities.
            if (isRequire && values[colIdx.get(RequireField.__PRIORITY_LEVEL__.name())] == null) {
                values[colIdx.get(RequireField.__PRIORITY_LEVEL__.name())] = 0;
            }
            table.fill(new RowData(null, colIdx, values, -1, type));
            // Runs after fill, on the values array as stored, so it records the ids exactly as
            // normalized into the row.
            if (recordBillEntry) {
                addBillEntry(values[colIdx.get(RequireField.BILLID.getName())], values[colIdx.get(RequireField.BILLENTRYID.getName())]);
            }
        }
    }

    /** Records a requirement's source entry for the clear of a select-bill plan; an entry id of 0 or below as "" and "0". */
    private void addBillEntry(Object billId, Object billEntryId) {
        Long entryId = MRPUtil.convert(billEntryId, 0L);
        // Ids are keyed as text with 0 as the default. For example, billId null and billEntryId 57
        // add "57" under key "0".
        Set<String> entrys = requireTbl.getBill2billEntrys().computeIfAbsent(MRPUtil.convert(billId, 0L).toString(), k -> new HashSet<>(2));
        if (entryId <= 0) {
            // Both forms are added so either empty-entry spelling in a source bill matches during
            // the clear.
            entrys.add("");
            entrys.add("0");
        } else {
            entrys.add(entryId.toString());
        }
    }

    private String[] metas(String eventId, String modelId) {
        return MRPCacheManager.getInst().getMetas(this, eventId, modelId);
    }

    @Override
    public void loadRequireMaterialExtProps() {
        // Walks the rows by index in place; rows are updated in the table, not copied.
        for (int i = 0; i < requireTbl.size(); i++) {
            loadRequireMaterialExtProps(requireTbl.fetchRow(i));
        }
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData row) {
        // Requirements look up plan info by their production org.
        Map<String, Object> info = fillPlanInfo(row, row.getValue(RequireField.PRODUCTIONORGUNIT.getName()), REQUIRE_TYPES);
        // Sets __MATERIALPLAN__ only when the plan info exists and the column is empty, as the
        // plan info's "id" normalized to Long.
        if (info != null && row.getValue(RequireField.__MATERIALPLAN__.getName()) == null) {
            row.update(RequireField.__MATERIALPLAN__.getName(), RowLayouts.normalize(info.get("id"), Long.class));
        }
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        for (int i = 0; i < supplyTbl.size(); i++) {
            RowData row = supplyTbl.fetchRow(i);
            // Supplies look up by their supply org and get no __MATERIALPLAN__.
            fillPlanInfo(row, row.getValue(SupplyField.SUPPLYORGUNIT.getName()), SUPPLY_TYPES);
        }
    }

    /** Fills the row's empty columns that the plan info of its material in the org sets; the plan info, or null. */
    private Map<String, Object> fillPlanInfo(RowData row, Object orgId, Map<String, Class<?>> types) {
        // Both row kinds are read through the column RequireField.MATERIAL names.
        Map<String, Object> info = getService(MtPlanInfoModel.class).loadPlanInfo(row.getValue(RequireField.MATERIAL.getName()), orgId);
        if (info == null) {
            return null;
        }
        // Only columns the layout types cover are offered, and a value already in the row is never
        // overwritten.
        for (Map.Entry<String, Object> e : MtPlanInfoModel.columnValues(info, types).entrySet()) {
            if (row.getValue(e.getKey()) == null) {
                row.update(e.getKey(), e.getValue());
            }
        }
        return info;
    }

    @Override
    public Date getPlanDate() {
        // With no "plandate" the day is today, read anew on each call; the day starts at midnight
        // in the JVM's default zone.
        LocalDate day = plan.containsKey("plandate") ? LocalDate.parse(plan.getString("plandate")) : LocalDate.now();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public int getPlanOutLook() {
        // fastjson's getIntValue gives 0 when the key is absent.
        return plan.getIntValue("outlook");
    }

    @Override
    public Long getPlanOrgId() {
        return plan.getLong("planorg");
    }

    @Override
    public Map<String, ?> getPriorityRelations() {
        return getService(PlanModel.class).getPriorityRelations();
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        return dateManager;
    }

    /** The requirement merge rule (mrp_demandmergerule) of that id. */
    @Override
    public MergeDataTable createMergeTable(String mergeRuleId) {
        // computeIfAbsent stores nothing when the loader throws, so a missing rule is looked up
        // again on the next call; a non-numeric id throws NumberFormatException.
        return mergeTables.computeIfAbsent(mergeRuleId, id -> {
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "mrp_demandmergerule");
            if (rule == null) {
                throw new KDBizException("mrp_demandmergerule " + id + " does not exist");
            }
            return new MergeDataTable(rule);
        });
    }

    @Override
    public IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin() {
        return netDemandPlugin;
    }

    @Override
    public void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin plugin) {
        this.netDemandPlugin = plugin;
    }

    @Override
    public IMRPSdkEnv getMrpSdkEnv() {
        return this;
    }

    @Override
    public void testEnvStatus() {
        if (shutdown) {
            // Steps call this between units of work, so a setShutdown stops the run at their next
            // check.
            throw new KDBizException("MRP run " + getRunLogNumber() + " was stopped");
        }
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return balanceDetails;
    }

    @Override
    public HashSet<String> getRequirorgs() {
        return getService(PlanModel.class).getRequirorgs();
    }

    @Override
    public Collection<Long> getAllPlanTags() {
        // A new empty list when the plan names no tags, so callers can iterate without a null
        // check.
        return plan.containsKey("plantags") ? plan.getJSONArray("plantags").toJavaList(Long.class) : new ArrayList<>(0);
    }

    @Override
    public boolean isReplace() {
        return plan.getBooleanValue("isreplace");
    }

    @Override
    public boolean isAllowPast() {
        return plan.getBooleanValue("isallowpast");
    }

    @Override
    public boolean isMPS() {
        return plan.getBooleanValue("ismps");
    }

    /** Whether the run plans MRP materials: unless the plan says otherwise. */
    @Override
    public boolean isMRP() {
        // For example, a plan without "ismrp" gives true, and "ismrp": false gives false.
        return !plan.containsKey("ismrp") || plan.getBooleanValue("ismrp");
    }

    @Override
    public boolean isReorderPoint() {
        return getService(PlanModel.class).isReorderPoint();
    }

    @Override
    public boolean isSpecialPlan() {
        return plan.getBooleanValue("isspecialplan");
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        // A value that is no constant name makes valueOf throw IllegalArgumentException; without
        // the key it is STATIC.
        return plan.containsKey("prioritylevelapplytype") ? PriorityLevelApplyType.valueOf(plan.getString("prioritylevelapplytype"))
                : PriorityLevelApplyType.STATIC;
    }

    /** Material and supply org; with the plan's flex matching also the flex property. */
    @Override
    public List<FieldMapping> r2s() {
        List<FieldMapping> r2s = new ArrayList<>();
        r2s.add(new FieldMapping(RequireField.MATERIAL.getName(), SupplyField.MATERIAL.getName()));
        r2s.add(new FieldMapping(RequireField.SUPPLYORGUNIT.getName(), SupplyField.SUPPLYORGUNIT.getName()));
        // The flex mapping is added only when the requirement model matches by flex, giving two or
        // three mappings.
        if (getService(RequireDataModel.class).isByFlex()) {
            r2s.add(new FieldMapping(RequireField.MATERIALFLEXPROPS.getName(), SupplyField.MATERIALFLEXPROPS.getName()));
        }
        return r2s;
    }

    @Override
    public List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requires) {
        List<RowData[]> pairs = new ArrayList<>(requires.size());
        for (RequireRowData require : requires) {
            // Each requirement is paired with a supply made from it, marked with the entity
            // configured for output collaborative orders.
            RowData supply = DataMatchUtils.requireToSupply(this, require);
            supply.update(SupplyField.BILL_ENTITY.getName(), getService(RequireDataModel.class).getOutputCollaborativeorder());
            pairs.add(new RowData[]{require, supply});
        }
        return pairs;
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, HashMap<String, Long> extendDimVals) {
        return getService(MtPlanInfoModel.class).loadPlanInfo(materialId, orgId);
    }

    @Override
    public void putLocalParam(String key, Object value) {
        localParams.put(key, value);
    }

    @Override
    public Object getLocalParams(String key) {
        return localParams.get(key);
    }

    /**
     * These getters return the live maps, so steps share scratch state by mutating them in place.
     */
    @Override
    public Map<String, RequireRowData> getInvPlanKey2Require() {
        return invPlanKey2Require;
    }

    @Override
    public Map<String, BigDecimal> getPoNum2InvRequireQty() {
        return poNum2InvRequireQty;
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getSupplyOccupyQty() {
        return supplyOccupyQty;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public Map<String, Integer> getPo2BomIdx() {
        return po2BomIdx;
    }

    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        return removePlanOrders;
    }

    @Override
    public Map<RSMapping, BigDecimal> getRichQtyMap() {
        return richQtyMap;
    }

    @Override
    public Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return specialCycleCache;
    }

    @Override
    public Map<Long, List<RSMapping>> getRsMappings() {
        return rsMappings;
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return flexDataTable;
    }

    @Override
    public ORM getORM() {
        // A new ORM is created on each call.
        return ORM.create();
    }

    /** The plan's "billsplitstrategys": bill entity to how its supplies may be adjusted. */
    @Override
    public Map<String, BillSplitStrategy> strategys() {
        // Built on first use and cached. The field is assigned only after every entry is parsed,
        // so an unknown strategy name makes valueOf throw and leaves it unset for the next call.
        if (strategys == null) {
            Map<String, BillSplitStrategy> byEntity = new HashMap<>();
            JSONObject settings = plan.getJSONObject("billsplitstrategys");
            if (settings != null) {
                settings.forEach((entity, strategy) -> byEntity.put(entity, BillSplitStrategy.valueOf(String.valueOf(strategy))));
            }
            strategys = byEntity;
        }
        return strategys;
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        // Without the key the strategy is IGNORE; an unknown name throws IllegalArgumentException.
        return OORBillResolveStrategy.valueOf(plan.getOrDefault("oordataresolvestrategy", OORBillResolveStrategy.IGNORE.name()).toString());
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        // Without the key the mode is RECALC.
        return PriorityLevelCalcMode.valueOf(plan.getOrDefault("prioritylevelcalcmode", PriorityLevelCalcMode.RECALC.name()).toString());
    }

    /** The plan's "supplybilltypes": the bill type new plan orders of the material attribute are shown as; or null. */
    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        JSONObject types = plan.getJSONObject("supplybilltypes");
        // The attribute is looked up as text, so materialAttr 2 reads key "2".
        return types == null ? null : types.getString(String.valueOf(materialAttr));
    }

    /** The plan tag's id and the value details show for it: the id, 0 for none. */
    @Override
    public String[] getPlanTagInfo(String tagId) {
        // Examples: null gives {null, "0"}, "  " gives {"  ", "0"}, and "88" gives {"88", "88"}.
        boolean none = tagId == null || "null".equals(tagId) || tagId.trim().isEmpty();
        return new String[]{tagId, none ? "0" : tagId};
    }

    /** Above 0 when plan order numbers are taken one at a time, else in one batch. */
    @Override
    public int getGenBatch() {
        // An absent key reads as 0, which means one batch.
        return plan.getIntValue("genbatch");
    }

    @Override
    public int[] getSupplyPrioritys() {
        JSONArray prioritys = plan.getJSONArray("supplyprioritys");
        // An absent list gives an empty array; otherwise the values keep the plan's order.
        int[] result = new int[prioritys == null ? 0 : prioritys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = prioritys.getIntValue(i);
        }
        return result;
    }

    @Override
    public boolean isYield() {
        return plan.getBooleanValue("isyield");
    }

    /** A parameter of the run's caller: the plan's "customparams". */
    @Override
    public Object getCustomParams(String key) {
        return customParams.get(key);
    }

    /** The material's number and name. */
    @Override
    public String[] getMaterialDataById(String materialId) {
        // A material not found still gets an entry: its id as the number and an empty name.
        DynamicObject material = getService(CacheDatas.class).reloadDataById("bd_material", Long.valueOf(materialId), "number,name");
        return material == null ? new String[]{materialId, ""} : new String[]{material.getString("number"), material.getString("name")};
    }

    /** The supply rows in the order of their priority (__PRIORITY_LEVEL__, lowest first, none last), else as given. */
    @Override
    public List<Integer> sortByPriority(SupplymentDataTable tbl, String supplyOrgId, List<Integer> supplyRowIdxs, String planStrategyId,
                                       boolean isCenterWarehouseCycle) {
        // Sorts a copy, leaving the caller's list unchanged. The sort is stable, so equal levels
        // keep their given order: rows 5, 6 and 7 with levels 3, none and 1 come out as 7, 5, 6.
        List<Integer> sorted = new ArrayList<>(supplyRowIdxs);
        sorted.sort(Comparator.comparing(i -> MRPUtil.convert(tbl.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), i), Integer.MAX_VALUE)));
        return sorted;
    }

    @Override
    public MRPMappingSaver createMappingSaver() {
        return new MRPMappingSaver();
    }

    @Override
    public boolean isScrapRation() {
        return plan.getBooleanValue("isscrapration");
    }

    /**
     * The unit's rounding as the run holds it for the unit id ("precision", "precisionaccount"), else 10 places
     * rounded half up.
     */
    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        // The cache is keyed by the unit id as text. A unit found without "precision" or
        // "precisionaccount" yields the text "null" for that entry.
        Map<String, Object> unit = getService(CacheDatas.class).getId2ObjCache().get(String.valueOf(unitId));
        HashMap<Integer, String> rounding = new HashMap<>();
        rounding.put(1, unit == null ? "10" : String.valueOf(unit.get("precision")));
        rounding.put(2, unit == null ? "1" : String.valueOf(unit.get("precisionaccount")));
        return rounding;
    }
}
