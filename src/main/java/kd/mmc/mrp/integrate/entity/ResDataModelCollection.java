package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * The rules the requirement and supply data of a run are matched by.
 */
public class ResDataModelCollection {
    private final IMRPEnvProvider ctx;

    public ResDataModelCollection(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * Whether the stock may serve the requirements of the org: always when plan scopes are off or the center
     * warehouse serves them; else when the stock's warehouse lies in the org's plan scope (or the org has none).
     */
    public boolean isStorageSupplyMatch(SupplymentDataTable tbl, SupplyStruct struct, InvRealBalanceStruct invacc, Object[] supplyValues,
                                        boolean isCenterWarehouseCycle, PlanModel planModel, int supplyRowIdx, ArrayList<?> out) {
        // The null check must come before reading the struct's plan scope. A plan scope of 0 means
        // the org has none, so any stock serves it.
        if (!planModel.isEnablePlanScope() || isCenterWarehouseCycle || struct == null || struct.getPlanScope() == 0L) {
            return true;
        }
        // The stock's scope is found from its org and warehouse in the same cache PlanScopeModel
        // uses.
        return struct.getPlanScope().equals(ctx.getService(CacheDatas.class).getPlanScope4orgAndWarehouse(invacc.getOrg(), invacc.getWarehouse()));
    }
}
