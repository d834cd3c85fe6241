package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Where a dependent requirement is supplied from under plan scopes: the supply org, warehouse and location, taken
 * from the manufacturing info, the production version or the BOM entry; a plan scope relation of the key
 * overrides the warehouse and location.
 */
public class PlanScopeModel {
    private final IMRPEnvProvider ctx;

    public PlanScopeModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** From the manufacturing info: its in-storage org, warehouse and location. */
    public Long[] getSupplyOrgAndWareHouse4MaterialMftInfo(Object[] mftDatas, Long orgId, String planScopeRelationKey) {
        // mftDatas holds the in-storage org, warehouse and location at indexes 3, 4 and 5.
        return place(MRPUtil.convert(mftDatas[3], 0L), MRPUtil.convert(mftDatas[4], 0L), MRPUtil.convert(mftDatas[5], 0L), orgId, planScopeRelationKey);
    }

    /** From the parent's production version. */
    public Long[] getSupplyOrgAndWareHouse4MftVersion(Long[] parentMftVersionData, Long orgId, String planScopeRelationKey) {
        // Index 0 holds the version id, which the caller below checks; indexes 1 to 3 hold the
        // org, warehouse and location.
        return place(parentMftVersionData[1], parentMftVersionData[2], parentMftVersionData[3], orgId, planScopeRelationKey);
    }

    /** From the parent's production version, else from the manufacturing info. */
    public Long[] getSupplyOrgAndWareHouse4MftVersionOrMftInfo(Long[] parentMftVersionData, Object[] mftDatas, Long orgId, String planScopeRelationKey) {
        // A version id of 0 or less means the parent has no production version.
        return parentMftVersionData[0] > 0 ? getSupplyOrgAndWareHouse4MftVersion(parentMftVersionData, orgId, planScopeRelationKey)
                : getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, orgId, planScopeRelationKey);
    }

    /** From the BOM entry's supply org, warehouse and location. */
    public Long[] getSupplyOrgAndWareHouse4Bom(Long[] bomSupplyOrgWhLoc, Long orgId, String planScopeRelationKey) {
        return place(bomSupplyOrgWhLoc[0], bomSupplyOrgWhLoc[1], bomSupplyOrgWhLoc[2], orgId, planScopeRelationKey);
    }

    /** The org (the requiring org when none is given), warehouse and location, the latter two per the plan scope relation. */
    private Long[] place(Long org, Long warehouse, Long location, Long orgId, String planScopeRelationKey) {
        // For example, org 0 with orgId 100 gives supply org 100. The plan scope below is looked
        // up for this resolved org.
        Long supplyOrg = org == null || org <= 0 ? orgId : org;
        Long scope = ctx.getService(CacheDatas.class).getPlanScope4orgAndWarehouse(supplyOrg, warehouse);
        String relation = ctx.getService(CacheDatas.class).getPlanScopeCache(planScopeRelationKey, scope.toString(), true);
        // A relation replaces both warehouse and location, even when the source gave them; it
        // holds them at indexes 8 and 9.
        if (relation != null) {
            Object[] data = JSON.parseObject(relation, Object[].class);
            warehouse = MRPUtil.convert(data[8], 0L);
            location = MRPUtil.convert(data[9], 0L);
        }
        // Warehouse and location never come out null; a missing one becomes 0.
        return new Long[]{supplyOrg, warehouse == null ? 0L : warehouse, location == null ? 0L : location};
    }
}
