/*
 * Builds the context of a run from the JSON in its run log's "params". Every EnvCfgItem starts at
 * its default, and any "config" overrides are laid over it. The plan's "iscps" flag picks the CPS
 * or the MRP environment. The models are then registered as services of that context, and
 * CacheDatas, PlanScopeModel and ResDataModelCollection are given the context itself. Plan scope
 * relations are cached last, and only when the plan model enables plan scopes.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Builds the context of a run from its run log, whose "params" hold the run's input: "config" (overrides of the
 * EnvCfgItem defaults, by item name) and "plan" (the plan settings).
 */
public class MRPIntegrateFactory {

    public static IMRPEnvProvider initEnv(DynamicObject runLog) {
        JSONObject params = JSON.parseObject(runLog.getString("params"));
        JSONObject overrides = params.getJSONObject("config");
        JSONObject plan = params.getJSONObject("plan");
        Map<EnvCfgItem, Object> config = new EnumMap<>(EnvCfgItem.class);
        // Every item gets its default first, so an item left out of the overrides still has a
        // value.
        for (EnvCfgItem item : EnvCfgItem.values()) {
            config.put(item, item.getDefaultValue());
        }
        if (overrides != null) {
            for (String key : overrides.keySet()) {
                // A key that names no item stops the build, because enum valueOf throws
                // IllegalArgumentException.
                EnvCfgItem item = EnvCfgItem.valueOf(key);
                config.put(item, MRPUtil.convert(overrides.get(key), item.getDefaultValue()));
            }
        }
        // With no "plan", an empty object stands in, so getBooleanValue reads false for every
        // flag: for example, a missing "iscps" gives the MRP environment.
        if (plan == null) {
            plan = new JSONObject();
        }
        KDCloudMRPEnv ctx = plan.getBooleanValue("iscps") ? new KDCloudCPSEnv(runLog, config, plan) : new KDCloudMRPEnv(runLog, config, plan);
        ctx.putService(RequireDataModel.class, new RequireDataModel(plan));
        ctx.putService(CacheDatas.class, new CacheDatas(ctx, plan));
        ctx.putService(InventoryModel.class, new InventoryModel());
        ctx.putService(PlanScopeModel.class, new PlanScopeModel(ctx));
        ctx.putService(PlanModel.class, new PlanModel(plan));
        ctx.putService(MtPlanInfoModel.class, new MtPlanInfoModel());
        ctx.putService(ResDataModelCollection.class, new ResDataModelCollection(ctx));
        // This must come after PlanModel and CacheDatas are registered, since both are read back
        // from the context here.
        if (ctx.getService(PlanModel.class).isEnablePlanScope()) {
            ctx.getService(CacheDatas.class).cachePlanScopeRelations();
        }
        return ctx;
    }
}
