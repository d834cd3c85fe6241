package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

/**
 * Master data the run reads while it calculates: materials, manufacturing infos (mpdm_mftinfo), production
 * versions (mpdm_mftversion), plan scopes (msplan_planscope) and their relations, and how the run selects what it
 * plans.
 */
public class CacheDatas {
    /**
     * mftData puts "id" at both [0] and [7] of its result.
     */
    private static final String MFT_FIELDS = "id,warehouse,location,instorageorg,instoragewarehouse,instoragelocation,invinfosrc,isstockallot";
    private final IMRPEnvProvider ctx;
    private final JSONObject plan;
    /**
     * The cache is held per CacheDatas instance, and the factory builds one per run. Nothing is
     * ever evicted.
     */
    private final Map<String, HashMap<String, Object>> id2ObjCache = new HashMap<>();

    public CacheDatas(IMRPEnvProvider ctx, JSONObject plan) {
        this.ctx = ctx;
        this.plan = plan;
    }

    /** Whether the run plans the bills selected for it. */
    public boolean isSelectBillPlan() {
        // getBooleanValue reads a missing key as false, so each selection mode is off unless the
        // plan sets it.
        return plan.getBooleanValue("isselectbillplan");
    }

    /** Whether the run plans the materials selected for it. */
    public boolean isSelectMaterialPlan() {
        return plan.getBooleanValue("isselectmaterialplan");
    }

    /** Whether the run plans the materials of the plan scopes selected for it. */
    public boolean isSelectMaterialPlan4PlanScope() {
        return plan.getBooleanValue("isselectmaterialplan4planscope");
    }

    /** Id to the cached values of an object, such as a unit's "precision". */
    public Map<String, HashMap<String, Object>> getId2ObjCache() {
        return id2ObjCache;
    }

    /** The materials of the feature types given: the ones a BOM entry naming only a feature type can stand for. */
    public Set<Long> getChildByFeatureTypes(Set<Long> featureTypeIds) {
        Set<Long> childs = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "bd_material", "id",
                new QFilter[]{new QFilter("featuretype", "in", featureTypeIds)}, null)) {
            for (Row row : ds) {
                childs.add(row.getLong("id"));
            }
        }
        return childs;
    }

    /** The object of that id with the fields given, or null. */
    public DynamicObject reloadDataById(String entity, Long id, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** The material's config property: "2" for a configured material. */
    public String getConfigProperties(String materialId) {
        // A missing material gives "" rather than null.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(materialId), "bd_material");
        return material == null ? "" : material.getString("configproperties");
    }

    /**
     * The manufacturing info of the material in the org: [1] warehouse, [2] location, [3] in-storage org, [4]
     * in-storage warehouse, [5] in-storage location, [6] where the in-storage place comes from ("A" BOM, "B"
     * manufacturing info, "C" production version, "D" version else info), [7] its id, [9] whether it is allotted
     * from stock; zeros when there is none.
     */
    public Object[] getMftData4OrgAndMaterial(Long orgId, Long materialId) {
        return mftData(new QFilter("org", "=", orgId).and(new QFilter("material", "=", materialId)));
    }

    public Object[] getMftData4Id(Long mftInfoId) {
        return mftData(new QFilter("id", "=", mftInfoId));
    }

    private static Object[] mftData(QFilter filter) {
        // The defaults keep every index readable without null checks: 0L ids, "" at [6] and FALSE
        // at [9].
        Object[] data = {0L, 0L, 0L, 0L, 0L, 0L, "", 0L, 0L, Boolean.FALSE};
        // Only the first row is read, and rows are ordered by id. When several infos match, the
        // lowest id wins.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CacheDatas", "mpdm_mftinfo", MFT_FIELDS, new QFilter[]{filter}, "id")) {
            if (ds.hasNext()) {
                Row row = ds.next();
                // [8] is always 0L.
                data = new Object[]{row.get("id"), row.get("warehouse"), row.get("location"), row.get("instorageorg"), row.get("instoragewarehouse"),
                        row.get("instoragelocation"), row.get("invinfosrc"), row.get("id"), 0L, row.get("isstockallot")};
            }
        }
        return data;
    }

    /** A production version: [0] id, [1] supply org, [2] warehouse, [3] location, [4] work centre, [5] BOM. */
    public Long[] getMftVersion4Id(Long mftVersionId) {
        DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(mftVersionId, "mpdm_mftversion");
        return version == null ? new Long[]{0L, 0L, 0L, 0L, 0L, 0L} : new Long[]{version.getLong("id"), version.getLong("org"),
                version.getLong("warehouse"), version.getLong("location"), version.getLong("workcenter"), version.getLong("bom")};
    }

    /**
     * The production version of the material in the org (and of the manufacturing info, configuration and flex
     * property given) valid on the date for the quantity: [3] its id, [4] its work centre, [5] its BOM; zeros when
     * there is none.
     */
    public Long[] getMftVersion4orgAndMftInfo(MftVersionQueryParam param, Long bomTime, BigDecimal qty) {
        // Only [3] to [5] are ever filled; [0] to [2] stay 0.
        Long[] result = {0L, 0L, 0L, 0L, 0L, 0L};
        QFilter filter = new QFilter("org", "=", param.orgId).and(new QFilter("material", "=", param.materialId));
        // A null or non-positive criterion does not narrow the query, so versions with any value
        // for it match.
        if (param.materialMftInfo != null && param.materialMftInfo > 0) {
            filter.and(new QFilter("mftinfo", "=", param.materialMftInfo));
        }
        if (param.configure != null && param.configure > 0) {
            filter.and(new QFilter("configuredcode", "=", param.configure));
        }
        if (param.auxproperty != null && param.auxproperty > 0) {
            filter.and(new QFilter("auxproperty", "=", param.auxproperty));
        }
        // Rows are ordered by id and the first valid one wins.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CacheDatas", "mpdm_mftversion", "id,workcenter,bom,validfrom,validto,minqty",
                new QFilter[]{filter}, "id")) {
            for (Row row : ds) {
                Date from = (Date) row.get("validfrom");
                Date to = (Date) row.get("validto");
                // Both bounds are inclusive, and a null bound is open. bomTime is compared with
                // Date.getTime in milliseconds. For example, validfrom 1000 and validto 2000 match
                // a bomTime of 2000, and a minqty of 10 needs qty of 10 or more. bomTime and qty
                // must not be null.
                if ((from == null || from.getTime() <= bomTime) && (to == null || to.getTime() >= bomTime) && row.getBigDecimal("minqty").compareTo(qty) <= 0) {
                    result[3] = row.getLong("id");
                    result[4] = row.getLong("workcenter");
                    result[5] = row.getLong("bom");
                    break;
                }
            }
        }
        return result;
    }

    /** The plan scope of the org's warehouse; 0 when there is none. */
    public Long getPlanScope4orgAndWarehouse(Long orgId, Long warehouseId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("warehouse", "=", warehouseId));
        try (DataSet ds = QueryServiceHelper.queryDataSet("CacheDatas", "msplan_planscope", "id", new QFilter[]{filter}, "id")) {
            // When several plan scopes share the org and warehouse, the lowest id is returned.
            return ds.hasNext() ? ds.next().getLong("id") : 0L;
        }
    }

    /**
     * The relation of a plan scope to the org and material of the key, as JSON [..., 2 supply network, ..., 8
     * warehouse, 9 location, ...]; null when there is none.
     */
    @SuppressWarnings("unchecked")
    public String getPlanScopeCache(String planScopeRelationKey, String planScopeId, boolean flag) {
        // The store is per run context. "mpList_scope" maps the org/material key to a map from
        // plan scope id (as a string) to its relation.
        Object relations = MRPCacheManager.getDStore(ctx.getMRPContextId()).mapGet("mpList_scope", planScopeRelationKey);
        Object relation = relations == null ? null : ((Map<String, Object>) relations).get(planScopeId);
        // cachePlanScopeRelations stores strings. Any other value is serialized to JSON so callers
        // always get a string.
        return relation == null ? null : relation instanceof String ? (String) relation : JSON.toJSONString(relation);
    }

    /**
     * Writes the material plan scopes (msplan_matplanscop) to the run's store: per org (that of the plan scope) and
     * material, the map "mpList_scope" holds under getRedisPlanScopeRelationKey the plan scope id to a JSON array: [0]
     * plan mode, [2] supply network, [3] reorder point, [6] min quantity, [8] warehouse, [9] location, [13] bill id,
     * [14] entry id, [15] entry seq, [17] enabled; the other positions null.
     */
    public void cachePlanScopeRelations() {
        Map<Long, Object> scopeOrgs = new HashMap<>();
        // All plan scopes are read unfiltered, only to find each one's org.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CacheDatas", "msplan_planscope", "id,org", null, null)) {
            for (Row row : ds) {
                scopeOrgs.put(row.getLong("id"), row.get("org"));
            }
        }
        Map<String, Map<String, String>> relations = new HashMap<>();
        String fields = "id,planscope,entrymatplanscop.id entryid,entrymatplanscop.seq seq,material,plantype,supplynetwork,reorderpoint,min,"
                + "warehouse,location,enable";
        // Rows are ordered by bill id and then entry seq. A later row with the same key and plan
        // scope overwrites an earlier one, so the last bill's highest seq wins.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CacheDatas", "msplan_matplanscop", fields, null, "id,entrymatplanscop.seq")) {
            for (Row row : ds) {
                Object[] data = new Object[18];
                data[0] = row.get("plantype");
                data[2] = row.get("supplynetwork");
                data[3] = row.get("reorderpoint");
                data[6] = row.get("min");
                data[8] = row.get("warehouse");
                data[9] = row.get("location");
                data[13] = row.get("id");
                data[14] = row.get("entryid");
                data[15] = row.get("seq");
                data[17] = row.get("enable");
                // A plan scope missing from msplan_planscope gives the org "null" in the key.
                String org = String.valueOf(scopeOrgs.get(row.getLong("planscope")));
                String key = PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, row.getString("material"));
                // The plan scope id is stored as a string, matching the string lookup in
                // getPlanScopeCache.
                relations.computeIfAbsent(key, k -> new HashMap<>()).put(row.getString("planscope"), JSON.toJSONString(data));
            }
        }
        // The store is written only after every row is grouped, so each key is set once with all
        // its plan scopes.
        relations.forEach((key, scopes) -> MRPCacheManager.getDStore(ctx.getMRPContextId()).mapSet("mpList_scope", key, scopes));
    }

    /** What selects a production version: the org and material, and the manufacturing info, configuration and flex property. */
    public static class MftVersionQueryParam {
        private final Long orgId;
        private final Long materialId;
        private Long materialMftInfo;
        private Long configure;
        private Long auxproperty;

        public MftVersionQueryParam(Long orgId, Long materialId) {
            this.orgId = orgId;
            this.materialId = materialId;
        }

        public void setMaterialMftInfo(Long materialMftInfo) {
            this.materialMftInfo = materialMftInfo;
        }

        public void setConfigure(Long configure) {
            this.configure = configure;
        }

        public void setAuxproperty(Long auxproperty) {
            this.auxproperty = auxproperty;
        }
    }
}
