package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPDataBalanceResolver implements IEventResolver {
    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);
    protected String materialId;
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;
    // Caches the expandable requirement rows of each material and records the dependent materials and plan scopes
    protected void refreshDependentRequires() {
        final ColumnDatas col = ctx.requireDatas().getCol(RequireField.MATERIAL.getName());
        Iterator<Comparable<?>> iter = col.iterator();
        CacheDatas cacheDatas = (CacheDatas) ctx.getService(CacheDatas.class);
        boolean isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
        boolean isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();
        Set<String> dependMids = new HashSet<>(16);
        // Key: «Organization id»\u0001«Material id», value：[Plan scope id 1, Plan scope id 2, ...]
        Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            Set<String> group = null; // Replacement materials
            try (TraceSpan ts = Tracer.create("MRPDataResolver.refreshDependentRequires", "refreshDependentRequires");) {
                Object id = iter.next();
                String materialId = String.valueOf(id);
                String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, materialId);
                List<Integer> rows = col.get(id);
                List<Object[]> datas = new ArrayList<>(rows.size());
                for (Integer i : rows) {
                    Object[] value = ctx.requireDatas().getSrcDatas().getDatas().get(i);
                    boolean isBomPass = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.__IS_EXPANDABLE__.getName())], Boolean.TRUE);
                    Long planScope = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.PLANSCOPE.getName())], 0L);
                    Long supplyOrg = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.SUPPLYORGUNIT.getName())], 0L);
                    Long dataOrg = supplyOrg > 0 ? supplyOrg : MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName())], 0L);
                    if (isSelectMaterialPlan4PlanScope && planScope > 0) {
                        String key = dataOrg.toString() + '\u0001' + materialId;
                        Set<String> allScope = orgAndMid2AllScope.computeIfAbsent(key, k -> new HashSet<>());
                        allScope.add(planScope.toString());
                    }
                    if (isSelectMaterialPlan && ctx.isReplace()) {
                        Set<String> res = ReplaceUtil.getReplaceMaterialCol(ctx.requireDatas().fetchRow(i));
                        if (!res.isEmpty()) {
                            if (null == group) {
                                group = new HashSet<>(res.size());
                            }
                            group.addAll(res);
                        }
                    }
                    if (isBomPass) {
                        datas.add(value);
                    }
                }
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("mrprunner-refreshDependentRequires mid:%s, cnt: %s", materialId, datas.size()));
                }
                if (!datas.isEmpty()) {
                    MRPCacheManager.getInst().putSubData(this.ctx, "require-" + materialId, cacheKey, JSON.toJSONString(datas, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
                    if (isSelectMaterialPlan) {
                        dependMids.add(materialId);
                        if (null != group) {
                            dependMids.addAll(group);
                        }
                    }
                }
            }
        }
        if (!dependMids.isEmpty()) {
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), materialId), JSON.toJSONString(dependMids, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        }
        if (!orgAndMid2AllScope.isEmpty()) {
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), materialId), JSON.toJSONString(orgAndMid2AllScope, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        }
    }

    protected void putRequireDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        putRequire(ctx, entry, require, isExceptionData, llc);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putRequireDetail(ctx.getMrpSdkEnv(), entry, require, isExceptionData, llc);
        }
    }

    public static void putRequire(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(CommonField.__MODEL_NUMBER__.name()));
        entry.put("demandbillf7", require.getValue(RequireField.BILL_ENTITY.getName()));
        entry.put("bomversion", require.getValue(RequireField.__BOM_VERSION__.getName()));
        BigDecimal qty = (BigDecimal) require.getValue(RequireField.QTY.getName());
        entry.put("demandqty", qty);
        entry.put("billid", require.getValue(RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
        entry.put("ishandle", false);
        Object date = require.getValue(RequireField.__SRC_DATE__.getName());
        if (date == null) {
            date = require.getValue(RequireField.DATE.getName());
        }
        if ("SYSDATE".equalsIgnoreCase((String) ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))) {
            if ((Long) date < ctx.getPlanDate().getTime()) {
                date = ctx.getPlanDate().getTime();
            }
        }
        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", require.getValue(RequireField.__MERGE_REQQTY_.getName()));
        entry.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("materialattr", require.getValue(RequireField.MATERIALATTR.getName()));
        if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
            entry.put("materialattr", MaterialAttribute.STORAGEPART.getValue());
        }
        entry.put("orderdate", require.getValue(RequireField.__ORDER_DATE__.getName()));
        entry.put("leadtime", require.getValue(RequireField.__LEADTIME__.getName()));
        entry.put("entryqtytype", require.getValue(RequireField.__CHILDAMTTYPE__.getName()));
        entry.put("entryqtynumerator", require.getValue(RequireField.__CHILDNUMERATOR__.getName()));
        entry.put("entryqtydenominator", require.getValue(RequireField.__CHILDDENOMINATOR__.getName()));
        entry.put("wastagerateformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        if (isExceptionData || require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) != null) {
            entry.put("exception", MRPUtil.subExceptionMsg(String.valueOf((Object) require.getValue(RequireField.EXCEPTIONMESSAGE.getName()))));
        }
        entry.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        entry.put("reqsourcebillno", require.getValue(RequireField.__REQUIRE_SOURCE__.getName()));
        entry.put("llc", String.valueOf(llc));
        entry.put("parentbomid", require.getValue(RequireField.__BOMID__.getName()));
        entry.put("bomid", require.getValue(RequireField.__PARENT_BOMID__.getName()));
        entry.put("yieldratio", require.getValue(RequireField.YIELD.getName()));
        entry.put("scrapratio", require.getValue(RequireField.__SCRAPRATIO__.getName()));
        entry.put("dynamicscrapratio", require.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
        entry.put("fixscrap", require.getValue(RequireField.__FIXSCRAP__.getName()));
        entry.put("dynamicscrapformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        entry.put("origindemanddate", require.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        entry.put("requireoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));
        entry.put("plantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
        entry.put("demandsourcetype", require.getValue(RequireField.REQUIRETYPE.getName()));
        entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
        Object isTrackMatch = require.getValue(RequireField.IS_TRACK_MATCH.getName());
        if (MRPUtil.convert(isTrackMatch, Boolean.FALSE)) {
            entry.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
        } else {
            entry.put("tracknumber", null);
        }
        entry.put("demandstorage", require.getValue(RequireField.OWNER.getName()));
        entry.put("demandauxpty", require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        entry.put("reqflexmetricid", require.getValue(RequireField.FLEXMETRICID.getName()));
        entry.put("reqflexmetricval", require.getValue(RequireField.FLEXMETRICVALUE.getName()));
        entry.put("demandproject", require.getValue(RequireField.PROJECTNUMBER.getName()));
        entry.put("demandsupplier", require.getValue(RequireField.SUPPLIER.getName()));
        entry.put("demandplanscope", require.getValue(RequireField.PLANSCOPE.getName()));
        entry.put("demandwarehouse", require.getValue(RequireField.WAREHOUSE.getName()));
        entry.put("workcenter", require.getValue(RequireField.WORKCENTER.getName()));
        entry.put("copytype", require.getLong(RequireField.SUPPLY_NETWORK.getName()));
        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
        Object strategy = require.get(RequireField.PLAN_STRATEGY.getName());
        if (null == strategy) {
            strategy = require.get(RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        entry.put("manustrategy", strategy);
        entry.put("onworkqty4req", require.getBigDecimal(RequireField.ONWORKQTY.getName()));
        entry.put("receiveqty4req", require.getBigDecimal(RequireField.PICKEDQTY.getName()));
    }

    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        putSupply(ctx, entry, supply, llc);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putSupplyDetail(ctx.getMrpSdkEnv(), entry, supply, llc);
        }
    }

    public static void putSupply(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        RequireDataModel requireDataModel = (RequireDataModel) ctx.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();
        String supplyType = "";
        if (supply.getValue(CommonField.__MODEL_NUMBER__.name()) != null) {
            supplyType = (String) supply.getValue(CommonField.__MODEL_NUMBER__.name());
        }
        entry.put("supplybilltype", supply.getValue(CommonField.__MODEL_NUMBER__.name()));
        if (supply.getValue(SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", outputType);
        }
        entry.put("ishandle", false);
        entry.put("supmaterial", supply.getValue(SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(SupplyField.__PRIORITY_LEVEL__.getName()));
        entry.put("supplyqty", supply.getValue(SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        Boolean isInvOccupy = MRPUtil.convert(supply.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), false);
        entry.put("adjustdate", isInvOccupy ? null : supply.getValue(SupplyField.__ADJUST_PLAN_DATE__.name()));
        int flag = MRPUtil.convert(supply.getValue(SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest", isInvOccupy ? BillAdjustStrategy.NONE.getAlias() : BillAdjustStrategy.parseInt(flag).getAlias());
        if (flag == BillAdjustStrategy.NONE.getValue() || isInvOccupy) {
            entry.put("adjustqty", BigDecimal.ZERO);
        } else {
            entry.put("adjustqty", supply.getValue(SupplyField.__ADJUST_QTY__.name()));
        }
        entry.put("supplybillentryseq", supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()));
        entry.put("supplydetail", buildSupplyDetail(supply));
        entry.put("warehouse", supply.getValue(SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(SupplyField.__SUPPLY_PRIORITY__.getName()));
        entry.put("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        entry.put("llc", String.valueOf(llc));
        entry.put("supplyoperator", supply.getValue(SupplyField.SUPPLYOPERATOR.getName()));
        entry.put("supplantag", setPlanTag(ctx, supply.getValue(SupplyField.SUPPLANTAG.getName())));
        long planTag = 0L;
        if (supply.getValue(SupplyField.SUPPLANTAG.getName()) != null) {
            planTag = MRPUtil.convert(supply.getValue(SupplyField.SUPPLANTAG.getName()), 0L);
        }
        entry.put("cache_supplantag", planTag);
        entry.put("suptracknumber", supply.getValue(SupplyField.TRACKNUMBER.getName()));
        entry.put("supplystorage", supply.getValue(SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(SupplyField.MATERIALFLEXPROPS.getName()));
        entry.put("copsupply", String.valueOf((Object) supply.getValue(SupplyField.COPSUPPLY.getName())));
        if (ResManager.loadKDString("新建计划订单（联副产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)) {
            entry.put("copsupply", '1');
        }
        entry.put("supflexmetricid", supply.getValue(SupplyField.FLEXMETRICID.getName()));
        entry.put("supflexmetricval", supply.getValue(SupplyField.FLEXMETRICVALUE.getName()));
        entry.put("supplyproject", supply.getValue(SupplyField.PROJECTNUMBER.getName()));
        entry.put("supplysupplier", supply.getValue(SupplyField.SUPPLIER.getName()));
        Long planScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        entry.put("supplyplanscope", planScope <= 0 ? supply.getValue(SupplyField.DYNAMIC_PLANSCOPE.getName()) : planScope);
        entry.put("onworkqty4sup", supply.getBigDecimal(SupplyField.ONWORKQTY.getName()));
        entry.put("receiveqty4sup", supply.getBigDecimal(SupplyField.PICKEDQTY.getName()));
    }

    private static Object setPlanTag(IMRPEnvProvider ctx, Object obj) {
        String str[] = ctx.getPlanTagInfo(String.valueOf(obj));
        return str[1];
    }
}
