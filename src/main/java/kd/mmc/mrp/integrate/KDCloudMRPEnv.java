package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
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
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.AbstractDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;
import kd.sdk.mmc.mrp.extpoint.IMRPSdkEnv;

/**
 * The context of one MRP run, built by MRPIntegrateFactory from the run log.
 */
public class KDCloudMRPEnv implements IMRPEnvProvider, IMRPSdkEnv {
    private static final Log logger = LogFactory.getLog(KDCloudMRPEnv.class);
    private static final Map<String, Class<?>> REQUIRE_TYPES = columnTypes(RequireField.values());
    private static final Map<String, Class<?>> SUPPLY_TYPES = columnTypes(SupplyField.values());
    private static final Map<String, Class<?>> BOM_TYPES = columnTypes(BOMField.values());
    private final DynamicObject runLog;
    private final String mrpContextId;
    private final Map<EnvCfgItem, Object> config;
    private final JSONObject plan;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final IMRPEventManager mqManager;
    /** The material of the event each worker thread resolves. */
    private final ThreadLocal<Long> currentResolveMaterial = new ThreadLocal<>();
    private final RequirementDataTable requireTbl;
    private final SupplymentDataTable supplyTbl;
    private final BOMStructDataTable bomTbl;
    private final MRPWorkCalendarManager dateManager;
    private final Map<String, DynamicObject> dataConfigs = new ConcurrentHashMap<>();
    private final Map<String, MergeDataTable> mergeTables = new ConcurrentHashMap<>();
    private IMRPCalcNetDemandPlugin netDemandPlugin;
    private volatile boolean shutdown;

    public KDCloudMRPEnv(DynamicObject runLog, Map<EnvCfgItem, Object> config, JSONObject plan) {
        this.runLog = runLog;
        this.mrpContextId = runLog.getString("mrpid");
        this.config = config;
        this.plan = plan;
        this.mqManager = new MRPEventManager(mrpContextId);
        this.requireTbl = new RequirementDataTable(this, withCommonColumns(REQUIRE_TYPES));
        this.supplyTbl = new SupplymentDataTable(this, withCommonColumns(SUPPLY_TYPES));
        this.bomTbl = new BOMStructDataTable(this, BOM_TYPES.keySet());
        TreeSet<LocalDate> nonWorkDays = new TreeSet<>();
        if (plan.containsKey("nonworkdays")) {
            for (String day : plan.getJSONArray("nonworkdays").toJavaList(String.class)) {
                nonWorkDays.add(LocalDate.parse(day));
            }
        }
        this.dateManager = new MRPWorkCalendarManager(this, nonWorkDays);
    }

    private static Map<String, Class<?>> columnTypes(Enum<?>[] fields) {
        Map<String, Class<?>> types = new HashMap<>();
        for (Enum<?> field : fields) {
            if (field instanceof RequireField) {
                types.put(((RequireField) field).getName(), ((RequireField) field).getType());
            } else if (field instanceof SupplyField) {
                types.put(((SupplyField) field).getName(), ((SupplyField) field).getType());
            } else {
                types.put(((BOMField) field).getName(), ((BOMField) field).getType());
            }
        }
        return types;
    }

    private static LinkedHashSet<String> withCommonColumns(Map<String, Class<?>> types) {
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
        logger.warn("MRP run " + getRunLogNumber() + " (ctxId=" + mrpContextId + ") lost its master");
    }

    @Override
    public void tearDown() {
        services.clear();
        requireTbl.clear();
        supplyTbl.clear();
        bomTbl.clear();
    }

    /** Registers the context built on this worker node, so the pool threads of the run find it, and loads the BOM. */
    @Override
    public void restore(String mrpContextId) {
        MRPCalcManager.putContext(mrpContextId, this);
        restoreBOM();
    }

    /** Loads the rows every BOM model's query cached. */
    @Override
    public void restoreBOM() {
        bomTbl.clear();
        for (String modelId : plan.getJSONArray("bommodels").toJavaList(String.class)) {
            String eventId = MRPCacheManager.getInst().getData(this, modelId);
            if (eventId == null) {
                continue;
            }
            String[] metas = metas(eventId, modelId);
            String chunks = MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getSeparateKey(eventId, modelId));
            List<Object[]> bomRows = new ArrayList<>();
            for (String chunk : JSON.parseArray(chunks, String.class)) {
                String rows = MRPCacheManager.getInst().getSubData(this, "bom-" + chunk, MRPRuntimeConsts.getDataKey(eventId, modelId, ""));
                for (Object[] row : JSON.parseArray(rows, Object[].class)) {
                    bomRows.add(toLayout(row, metas, bomTbl.getColIdx(), BOM_TYPES));
                }
            }
            bomTbl.restoreDatas(bomRows);
        }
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
        return cls.cast(services.get(cls));
    }

    public <T> void putService(Class<T> cls, T service) {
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
        boolean ownLayout = modelId == null || String.valueOf((Object) null).equals(modelId);
        String[] metas = ownLayout ? null : metas(eventId, modelId);
        DynamicObject dataConfig = ownLayout ? null : dataConfigs.computeIfAbsent(modelId,
                id -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "mrp_resource_dataconfig"));
        String billEntity = isRequire ? RequireField.BILL_ENTITY.getName() : SupplyField.BILL_ENTITY.getName();
        for (Object[] row : rows) {
            Object[] values;
            if (ownLayout) {
                values = new Object[colIdx.size()];
                for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
                    int i = col.getValue();
                    values[i] = i < row.length ? normalize(row[i], types.get(col.getKey())) : null;
                }
            } else {
                values = toLayout(row, metas, colIdx, types);
                values[colIdx.get(CommonField.__MODEL_ID__.name())] = modelId;
                values[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = dataConfig.getString("number");
                if (values[colIdx.get(billEntity)] == null) {
                    values[colIdx.get(billEntity)] = dataConfig.getString("entity");
                }
            }
            table.fill(new RowData(null, colIdx, values, -1, type));
        }
    }

    private String[] metas(String eventId, String modelId) {
        return JSON.parseArray(MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getMetaKey(eventId, modelId)), String.class)
                .toArray(new String[0]);
    }

    /** A row of a query model's columns in a table's layout, each value in its column's type. */
    private static Object[] toLayout(Object[] row, String[] metas, Map<String, Integer> colIdx, Map<String, Class<?>> types) {
        Object[] values = new Object[colIdx.size()];
        for (int i = 0; i < metas.length; i++) {
            Integer col = colIdx.get(metas[i]);
            if (col != null) {
                values[col] = normalize(row[i], types.get(metas[i]));
            }
        }
        return values;
    }

    /** The value in the column's type; values of untyped columns as they are. */
    private static Object normalize(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class) {
            return value;
        } else if (type == Long.class) {
            return MRPUtil.convert(value, 0L);
        } else if (type == Integer.class) {
            return MRPUtil.convert(value, 0);
        } else if (type == BigDecimal.class) {
            return MRPUtil.convert(value, BigDecimal.ZERO);
        } else if (type == Boolean.class) {
            return MRPUtil.convert(value, Boolean.FALSE);
        }
        return MRPUtil.convert(value, "");
    }

    @Override
    public void loadRequireMaterialExtProps() {
        for (int i = 0; i < requireTbl.size(); i++) {
            loadRequireMaterialExtProps(requireTbl.fetchRow(i));
        }
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData row) {
        Map<String, Object> info = fillPlanInfo(row, row.getValue(RequireField.PRODUCTIONORGUNIT.getName()), REQUIRE_TYPES);
        if (info != null && row.getValue(RequireField.__MATERIALPLAN__.getName()) == null) {
            row.update(RequireField.__MATERIALPLAN__.getName(), normalize(info.get("id"), Long.class));
        }
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        for (int i = 0; i < supplyTbl.size(); i++) {
            RowData row = supplyTbl.fetchRow(i);
            fillPlanInfo(row, row.getValue(SupplyField.SUPPLYORGUNIT.getName()), SUPPLY_TYPES);
        }
    }

    /** Fills the row's empty columns that the plan info of its material in the org has; the plan info, or null. */
    private Map<String, Object> fillPlanInfo(RowData row, Object orgId, Map<String, Class<?>> types) {
        Map<String, Object> info = getService(MtPlanInfoModel.class).loadPlanInfo(row.getValue(RequireField.MATERIAL.getName()), orgId);
        if (info == null) {
            return null;
        }
        for (Map.Entry<String, Object> e : info.entrySet()) {
            if (!"id".equals(e.getKey()) && types.containsKey(e.getKey()) && row.getValue(e.getKey()) == null) {
                row.update(e.getKey(), normalize(e.getValue(), types.get(e.getKey())));
            }
        }
        return info;
    }

    @Override
    public Date getPlanDate() {
        LocalDate day = plan.containsKey("plandate") ? LocalDate.parse(plan.getString("plandate")) : LocalDate.now();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public int getPlanOutLook() {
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
}
