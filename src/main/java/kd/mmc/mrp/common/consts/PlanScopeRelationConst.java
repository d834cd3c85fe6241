package kd.mmc.mrp.common.consts;

/**
 * Keys of the plan scope relations of orgs and materials.
 */
public class PlanScopeRelationConst {

    /** The key of the plan scope relations of a material in an org. */
    public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
        // Org "12" and material "34" give "12_34".
        return orgId + "_" + materialId;
    }
}
