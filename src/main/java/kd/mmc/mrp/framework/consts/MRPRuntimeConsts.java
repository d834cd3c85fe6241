package kd.mmc.mrp.framework.consts;

import java.lang.management.ManagementFactory;

/**
 * The keys under which a run's data is cached.
 */
public class MRPRuntimeConsts {
    /** This node's id: the process id and host. */
    public static final String NODE_ID = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Ids must not contain "|", or splitDataKey cuts them in the wrong places.
     */
    private static final String SEP = "|";

    /** The key of rows an event cached; a null model id stands as "null". */
    public static String getDataKey(String eventId, String modelId, String materialId) {
        // Event "e1", model "m1" and material "" give "e1|m1|"; a null part is written as "null".
        return eventId + SEP + modelId + SEP + materialId;
    }

    /** The event id, the model id and the material id of a data key. */
    public static String[] splitDataKey(String dataKey) {
        // The -1 limit keeps trailing empty parts, so "e1|m1|" splits into three with an empty
        // material.
        return dataKey.split("\\|", -1);
    }

    public static String getMetaKey(String eventId, String modelId) {
        // The prefixes keep meta, metacols and groups keys of one event and model apart from each
        // other and from data keys.
        return "meta" + SEP + eventId + SEP + modelId;
    }

    public static String getMetaColsKey(String eventId, String modelId) {
        return "metacols" + SEP + eventId + SEP + modelId;
    }

    public static String getSeparateKey(String eventId, String modelId) {
        return "groups" + SEP + eventId + SEP + modelId;
    }

    public static String getQueryModelRowCountKey(String modelId) {
        return "rowcount" + SEP + modelId;
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return "timecost" + SEP + modelId;
    }

    public static String getSummarizeKey(String mrpContextId) {
        return "summarize" + SEP + mrpContextId;
    }

    public static String getSelectBillMaterialKey(String mrpContextId) {
        return "selectbillmaterials" + SEP + mrpContextId;
    }

    public static String getRequireMaterialKey(String mrpContextId) {
        return "requirematerials" + SEP + mrpContextId;
    }

    /** The key of a BOM's replacement group of a replace plan. */
    public static String getReplaceKey(String bomId, String replacePlanId) {
        return bomId + SEP + replacePlanId;
    }

    /** The key of the reserve records of a material. */
    public static String getReserveRecordSplitKey(String mrpContextId, String materialId) {
        // The run id in keys like this one keeps different runs apart in a shared store.
        return "reserverecords" + SEP + mrpContextId + SEP + materialId;
    }

    /** The key of the count of reservations a material's balance made. */
    public static String getReserveSplitKey(String mrpContextId, String materialId) {
        return "reserves" + SEP + mrpContextId + SEP + materialId;
    }

    /** The key of the plan orders of a material whose reservations are removed. */
    public static String getMaterialKey4ReserveRemovePo(String mrpContextId, String materialId) {
        return "reserveremovepo" + SEP + mrpContextId + SEP + materialId;
    }

    public static String getMetaDynamicInfoKey(String mrpContextId, String key) {
        return "dynamicinfo" + SEP + mrpContextId + SEP + key;
    }

    /** The key of the count of a material's balance details. */
    public static String getBalanceSplitKey(String mrpContextId, String materialId) {
        return "details" + SEP + mrpContextId + SEP + materialId;
    }

    /** The key of the share each supply bill of a material keeps, in select-bill plans. */
    public static String getDependSupplyKey(String mrpContextId, String materialId) {
        return "dependsupply" + SEP + mrpContextId + SEP + materialId;
    }

    /** The key of the materials a material's balance made dependent requirements of. */
    public static String getDependRequireMaterialKey(String mrpContextId, String materialId) {
        return "dependmaterials" + SEP + mrpContextId + SEP + materialId;
    }

    public static String getDependRequireMaterialPlanScopeKey(String mrpContextId, String materialId) {
        return "dependplanscopes" + SEP + mrpContextId + SEP + materialId;
    }

    public static String getSelectPlanDeleteOrderIdsKey(String mrpContextId, String materialId) {
        return "deleteorders" + SEP + mrpContextId + SEP + materialId;
    }

    public static String getSelectPlanDeleteCollIdsKey(String mrpContextId, String materialId) {
        return "deletecollorders" + SEP + mrpContextId + SEP + materialId;
    }

    /** The group of the replacement rows of a material's plan orders. */
    public static String getReplacePlanOrderKey(String materialId) {
        // This group is per material; the sub key below picks one run, entry and replace plan
        // within it.
        return "replaceplanorders" + SEP + materialId;
    }

    /** The key of the replacement rows of a plan order's entry of a replace plan. */
    public static String getReplacePlanOrderSubKey(String mrpContextId, String replaceKey, String poId, String replacePlanId) {
        return mrpContextId + SEP + replaceKey + SEP + poId + SEP + replacePlanId;
    }

    /** The field, in the group "selectbills", of the bill entries selected for a model. */
    public static String getSelectBillDataKey(String mrpContextId, String modelId) {
        // Used as a field within "selectbills", so the run id is in the field, not in the group.
        return mrpContextId + SEP + modelId;
    }

    /** The key of the orders a WIP conversion event turned into requirements. */
    public static String getCPSOrderEntryIds(String eventId) {
        return "cpsorders" + SEP + eventId;
    }

    /** The group of the complete-set results of a material's requirements. */
    public static String getCPSResultKey(String materialId) {
        return "cpsresults" + SEP + materialId;
    }
}
