package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;

/**
 * The plan settings of a run, from the run's "plan", with the master data they name: supply networks
 * (msplan_supplynetwork) and the priority model (msplan_prioritymodel).
 */
public class PlanModel {
    /** Plan settings that name another entity's object, by the entity. */
    private static final Map<String, String> REFERENCES = Collections.singletonMap("prioritymodel", "msplan_prioritymodel");
    /**
     * The plan is kept by reference and read on every getter call, so later changes to it show in
     * the getters but not in the priority relations built here.
     */
    private final JSONObject plan;
    private final Map<String, SupplyStruct> priorityRelations = new HashMap<>();
    /**
     * Concurrent, so getSupplyOrgTypeStruct may run on several threads; computeIfAbsent loads each
     * network at most once per model.
     */
    private final Map<Long, DynamicObject> supplyNetworks = new ConcurrentHashMap<>();

    public PlanModel(JSONObject plan) {
        this.plan = plan;
        SupplyStruct planOrg = new SupplyStruct();
        // A missing "prioritysettings" leaves the plan org with no requirement priorities.
        JSONArray settings = plan.getJSONArray("prioritysettings");
        for (int i = 0; settings != null && i < settings.size(); i++) {
            JSONObject s = settings.getJSONObject(i);
            // A setting without "priority" scores 0, since getIntValue gives 0 for a missing key.
            planOrg.getRequirePrioritys().add(new PrioritySettingDatas(s.getString("field"), s.getString("value"), s.getIntValue("priority")));
        }
        // The suffix keeps the plan org's priorities apart from the plain-id entry the loop below
        // adds when the plan org also requires. For example, org "100" gets both "100pentryentity"
        // and "100".
        priorityRelations.put(plan.getString("planorg") + "pentryentity", planOrg);
        for (String org : getRequirorgs()) {
            priorityRelations.put(org, new SupplyStruct());
        }
    }

    /**
     * Only a missing array falls back to the default; an empty array gives an empty set. Every
     * call returns a set of its own, so callers may change it.
     */
    private HashSet<String> orgs(String key, HashSet<String> defaultOrgs) {
        JSONArray orgs = plan.getJSONArray(key);
        return orgs == null ? defaultOrgs : new HashSet<>(orgs.toJavaList(String.class));
    }

    /** The ids of the orgs whose requirements the run plans: the plan's "requireorgs", else its plan org. */
    public HashSet<String> getRequirorgs() {
        return orgs("requireorgs", new HashSet<>(Collections.singleton(plan.getString("planorg"))));
    }

    /** The ids of the orgs whose supplies the run plans: the plan's "supplyorgs", else its requirement orgs. */
    public HashSet<String> getSupplyorgs() {
        return orgs("supplyorgs", getRequirorgs());
    }

    /** Whether the org's short requirements are transferred on the way from its center warehouse. */
    public boolean isOnWayTransfer(String requireOrgId) {
        // The array is parsed again on every call.
        return orgs("onwaytransferorgs", new HashSet<>()).contains(requireOrgId);
    }

    /** Whether weakly reserved supplies the balance used are recorded ("1"). */
    public String getOcpWeakReserve() {
        return plan.getString("ocpweakreserve");
    }

    private boolean flag(String key) {
        // A missing key reads as false.
        return plan.getBooleanValue(key);
    }

    /** Whether the run plans materials by reorder point. */
    public boolean isReorderPoint() {
        return flag("isreorderpoint");
    }

    /** Whether the run plans materials by max/min inventory. */
    public boolean isMaxMinInventory() {
        return flag("ismaxmin");
    }

    /** Whether requirements and supplies are planned by plan scope. */
    public boolean isEnablePlanScope() {
        return flag("isenableplanscope");
    }

    /** Whether the run reserves the supplies it uses. */
    public boolean isReserve() {
        return flag("isreserve");
    }

    /** The plan setting; for a setting naming another object, that object (null when it does not exist). */
    public Object getPlanDataByParam(String key) {
        Object value = plan.get(key);
        String entity = REFERENCES.get(key);
        // Only "prioritymodel" is loaded, by its stored id, from the cache; every other setting is
        // returned as stored.
        return entity == null || value == null ? value : BusinessDataServiceHelper.loadSingleFromCache(value, entity);
    }

    public Object getPlanDataByParam(String key, Object defaultValue) {
        Object value = getPlanDataByParam(key);
        // The default also applies when a referenced object cannot be loaded.
        return value == null ? defaultValue : value;
    }

    /** The planning settings by org; the plan org's requirement priorities under "&lt;plan org&gt;pentryentity". */
    public Map<String, SupplyStruct> getPriorityRelations() {
        return priorityRelations;
    }

    /** How the supply network splits the requiring org's requirements over its supply orgs; null when it names none. */
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supplyNetworkId, String requireOrg, String materialId) {
        // A network that does not exist is cached as a new empty object. It is then looked up only
        // once and always yields null.
        DynamicObject network = supplyNetworks.computeIfAbsent(supplyNetworkId, id -> {
            DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(id, "msplan_supplynetwork");
            return found == null ? BusinessDataServiceHelper.newDynamicObject("msplan_supplynetwork") : found;
        });
        SupplyOrgTypeStruct struct = new SupplyOrgTypeStruct();
        for (DynamicObject entry : network.getDynamicObjectCollection("entryentity")) {
            // Only entries of the requiring org count; a later entry for the same supply org
            // replaces an earlier one.
            if (requireOrg.equals(entry.getString("requireorg"))) {
                struct.getMap().put(entry.getString("supplyorg"), new OrgSupplyStruct(
                        (BigDecimal) entry.get("ratio"), BillSupplyStrategy.fromValue(entry.getString("supplystrategy"))));
            }
        }
        // Null rather than an empty struct lets callers tell "no split" apart.
        return struct.getMap().isEmpty() ? null : struct;
    }

    /**
     * The requirement column each column of a work-in-process supply fills when the supply is turned into a
     * requirement (requirement column to supply column): the plan's "wipsupply2require", else the bill, material,
     * quantity and date, with the supply's org as the requiring org.
     */
    public Map<String, String> getWipSupply2Require() {
        JSONObject mapping = plan.getJSONObject("wipsupply2require");
        if (mapping != null) {
            // The plan's mapping is used as given, with no default columns merged in.
            return mapping.toJavaObject(new TypeReference<Map<String, String>>() { });
        }
        Map<String, String> columns = new LinkedHashMap<>();
        // Each name must exist in both enums, or valueOf throws IllegalArgumentException. Both
        // enums lower-case these names, so "qty" fills "qty".
        for (String field : new String[]{"BILLID", "BILLENTRYID", "BILLNUMBER", "BILLENTRYSEQ", "MATERIAL", "QTY", "DATE", "BASEUNIT"}) {
            columns.put(RequireField.valueOf(field).getName(), SupplyField.valueOf(field).getName());
        }
        // This maps "productionorgunit" to "supplyorgunit".
        columns.put(RequireField.PRODUCTIONORGUNIT.getName(), SupplyField.SUPPLYORGUNIT.getName());
        return columns;
    }
}
