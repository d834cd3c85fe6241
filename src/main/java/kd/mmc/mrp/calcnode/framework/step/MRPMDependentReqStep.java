package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.result.DependentReqResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.MemoryGrid;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPMDependentReqStep
extends AbstractMRPSubStep {
    protected static final Log logger = LogFactory.getLog(MRPMDependentReqStep.class);
    private HashMap<String, Integer> bomCache = new HashMap();
    private HashMap<String, List<Integer>> bomChildrenCache = new HashMap();
    private StringBuilder keyBuffer = new StringBuilder();
    private long start;
    private long findBomChildrenTime = 0;

    public MRPMDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
        this.isDynamicBOM = (Boolean)ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
    }

    @Override
    protected DependentReqResult executeImpl() {
        DependentReqResult ret = new DependentReqResult();
        int startIdx = (Integer)MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX);
        int endIdx = (Integer)MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX);
        Iterator<DataBalanceTable.RSMapping> iter = this.ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);
        long redisAccTime = 0;
        long findBomTime = 0;
        long calcDateTime = 0;
        HashMap<String, String> po2Exception = new HashMap<String, String>(16);
        HashMap<String, Integer> po2BomIdx = new HashMap<String, Integer>(16);
        while (iter.hasNext()) {
            this.start = System.currentTimeMillis();
            this.ctx.testEnvStatus();
            redisAccTime += System.currentTimeMillis() - this.start;
            DataBalanceTable.RSMapping mapping = iter.next();
            RequireRowData rData = mapping.getRequire();
            String order = rData.getString(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName());
            if (StringUtils.isBlank(order)) {
                order = rData.getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
            }
            if (!mapping.isCreateDepentRequire()) {
                BigDecimal rQty = mapping.getrQty();
                this.calcDate(rData, rQty);
            }
            if (!mapping.isGenPlanOrder()) continue;
            if (mapping.getMt() == DataBalanceTable.MatchType.LESS) {
                this.start = System.currentTimeMillis();
                BigDecimal rQty = mapping.getrQty();
                this.calcDate(rData, rQty);
                calcDateTime += System.currentTimeMillis() - this.start;
                if (BigDecimal.ZERO.compareTo(rQty) >= 0) continue;
                Integer mAttr = MRPUtil.convert(mapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
                int bomRowIdx = -1;
                if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                    this.start = System.currentTimeMillis();
                    bomRowIdx = this.findBOM(rData, rQty);
                    findBomTime += System.currentTimeMillis() - this.start;
                }
                if (bomRowIdx != -1) {
                    mapping.setBom(this.ctx.bomDatas().fetchRow(bomRowIdx));
                    String bomFID = String.valueOf(mapping.getBom().getValue(DefaultField.BOMField.BOMID.getName()));
                    this.ctx.bomDatas().setFilter(null);
                    this.start = System.currentTimeMillis();
                    List<Integer> children = this.findBOMChildren(bomFID, true);
                    this.findBomChildrenTime += System.currentTimeMillis() - this.start;
                    if (children.isEmpty()) {
                        mapping.setBom(null);
                    } else {
                        if (StringUtils.isNotBlank(order)) {
                            po2BomIdx.put(order, bomRowIdx);
                        }
                        this.updateRDataBomField(rData, mapping.getBom(), bomFID);
                    }
                    HashMap<Integer, BigDecimal> parentQuota = new HashMap<Integer, BigDecimal>(16);
                    HashMap<Integer, BigDecimal> rQtyMap = new HashMap<Integer, BigDecimal>(16);
                    HashMap<Integer, Integer> parentBalancePeriod = new HashMap<Integer, Integer>(16);
                    mapping.setChildren(new ArrayList());
                    HashMap<String, ReplaceStruct> repStructs = new HashMap<String, ReplaceStruct>(16);
                    for (int i = 0; i < children.size(); ++i) {
                        this.start = System.currentTimeMillis();
                        this.ctx.testEnvStatus();
                        redisAccTime += System.currentTimeMillis() - this.start;
                        int childIdx = children.get(i);
                        ++this.dataAmount;
                        this.createDependentRequire(mapping, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod, repStructs, children, childIdx, bomFID, i);
                    }
                    this.SerializableReplaceStruct(mapping);
                    continue;
                }
                if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                    String msg = MRPUtil.appendExceptionMsg(rData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("\u4e0d\u5b58\u5728\u5236\u9020BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                    rData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    String num = MRPUtil.appendExceptionNumber(rData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "30");
                    rData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
                    Boolean isInvLevel = MRPUtil.convert(rData.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
                    String poNum = rData.getString(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName());
                    if (isInvLevel != null && isInvLevel.booleanValue() && poNum != null) {
                        po2Exception.put(poNum, String.format("%s\u0001%s", num, msg));
                    }
                }
                continue;
            }
            if (mapping.getSupplys() == null || mapping.getSupplys().isEmpty()) {
                String materialId;
                if (mapping.getMt() == DataBalanceTable.MatchType.EQUAL) {
                    materialId = String.valueOf(mapping.getRequire().getValue(DefaultField.RequireField.MATERIAL.getName()));
                    if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-empty-mapping-datas, mid: %s", materialId), new RuntimeException());
                    }
                }
                mapping.setrQty(BigDecimal.ZERO);
                continue;
            }
            mapping.setrQty(BigDecimal.ZERO);
        }
        if (!po2Exception.isEmpty()) {
            iter = this.ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);
            while (iter.hasNext()) {
                DataBalanceTable.RSMapping mapping = iter.next();
                RequireRowData rData = mapping.getRequire();
                List<SimplePlanOrder> poList = mapping.getPoList();
                if (poList == null || poList.isEmpty()) continue;
                for (SimplePlanOrder po : poList) {
                    String exception = po2Exception.get(po.getNumber());
                    if (exception == null) continue;
                    String[] numAndMsg = exception.split("\u0001");
                    String msg = numAndMsg[1];
                    rData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    String num = numAndMsg[0];
                    rData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
                }
            }
        }
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-cacheacctime timecost: %s(ms)", this.ctx.getMRPContextId(), redisAccTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomTime timecost: %s(ms)", this.ctx.getMRPContextId(), findBomTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomChildrenTime timecost: %s(ms)", this.ctx.getMRPContextId(), this.findBomChildrenTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-calcDateTime timecost: %s(ms)", this.ctx.getMRPContextId(), calcDateTime));
        }
        this.ctx.getPo2BomIdx().putAll(po2BomIdx);
        return ret;
    }

    protected void updateRDataBomField(RequireRowData rData, RowData bom, String bomFID) {
        rData.update(DefaultField.RequireField.ECN.getName(), bom.getValue(DefaultField.BOMField.ECN.getName()));
        String superBomId = String.valueOf(bom.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()));
        if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
            superBomId = bomFID;
        }
        rData.update(DefaultField.RequireField.__BOMID__.getName(), superBomId);
        rData.update(DefaultField.RequireField.__BOM_VERSION__.getName(), bom.getValue(DefaultField.BOMField.BOMVERSION.getName()));
        rData.update(DefaultField.RequireField.BOMNUMBER.getName(), bom.getValue(DefaultField.BOMField.BOMNUMBER.getName()));
    }

    protected void createDependentRequire(DataBalanceTable.RSMapping mapping, RequireRowData rData, BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children, int childIdx, String bomFID, int childrenListIdx) {
        RowData bomEntryRow = this.ctx.bomDatas().fetchRow(childIdx);
        RequireRowData dependent = rData.clone();
        dependent.update(DefaultField.RequireField.__ISDEPENDENT__.getName(), 1);
        String copType = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.COPTYPE.getName()));
        boolean isCop = CopTypeEnum.fromValue(copType) != null;
        BigDecimal quota = MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));
        String qtyType = bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName()) == null ? "A" : (String)bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName());
        BigDecimal qty = quota;
        if (qtyType.equalsIgnoreCase("A") || qtyType.equalsIgnoreCase("C")) {
            qty = rQtyMap.containsKey(childIdx) ? MRPUtil.multiply(rQtyMap.get(childIdx), qty) : MRPUtil.multiply(rQty, qty);
        }
        String childMid = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIAL.getName()));
        String org = String.valueOf(rData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        MRPUtil.findWastageFormula(this.ctx, bomEntryRow, childMid, org);
        qty = MRPUtil.calcYield(null, bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()), qty, this.ctx, true);
        BigDecimal reqQty = MRPUtil.calScrapRation(this.ctx, qty, bomEntryRow);
        dependent.update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()));
        dependent.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), rData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        dependent.update(DefaultField.RequireField.MATERIAL.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIAL.getName()));
        if (MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L) <= 0L) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-isempty bomentry : %s", this.ctx.getMRPContextId(), bomEntryRow));
            return;
        }
        dependent.update(DefaultField.RequireField.QTY.getName(), reqQty);
        dependent.update(DefaultField.RequireField.STAND_QTY.getName(), qty);
        dependent.update(DefaultField.RequireField.__REAL_QUATA__.name(), quota);
        dependent.update(DefaultField.RequireField.ECN.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDECN.getName()));
        dependent.update(DefaultField.RequireField.BASEUNIT.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()));
        dependent.update(DefaultField.RequireField.__BOM_VERSION__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDBOMVERSION.getName()));
        dependent.update(DefaultField.RequireField.__CHILDTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDTYPE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDAMTTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDAMTTYPE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDNUMERATOR__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDNUMERATOR.getName()));
        dependent.update(DefaultField.RequireField.__CHILDDENOMINATOR__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDDENOMINATOR.getName()));
        dependent.update(DefaultField.RequireField.__CHILDQTY__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));
        dependent.update(DefaultField.RequireField.__CHILDFIXSCRAP__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
        dependent.update(DefaultField.RequireField.__IS_KEYPART__.getName(), bomEntryRow.getValue(DefaultField.BOMField.__IS_KEY_MATERIAL__.getName()));
        dependent.update(DefaultField.RequireField.__EXIST_KEYPART__.getName(), bomEntryRow.getValue(DefaultField.BOMField.__EXIST_KEYPART__.getName()));
        dependent.update(DefaultField.RequireField.__BOM_IDX__.getName(), childIdx);
        dependent.update(DefaultField.RequireField.__CHILDSUPPLYTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDSUPPLYTYPE.getName()));
        dependent.update(DefaultField.RequireField.__PARENT_BOMID__.getName(), rData.getValue(DefaultField.RequireField.__BOMID__.getName()));
        dependent.update(DefaultField.RequireField.__BOMID__.getName(), null);
        dependent.update(DefaultField.RequireField.BOMNUMBER.getName(), null);
        dependent.update(DefaultField.RequireField.PARENT_BOMNUMBER.getName(), bomEntryRow.getValue(DefaultField.BOMField.BOMNUMBER.getName()));
        dependent.update(DefaultField.RequireField.__PARENT_MATERIAL__.getName(), rData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        dependent.update(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.getName(), bomEntryRow.getValue(DefaultField.BOMField.MATERIAL.getName()));
        dependent.update(DefaultField.RequireField.REPLACEPLAN.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEPLAN.getName()));
        dependent.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName()));
        dependent.update(DefaultField.RequireField.ISREPLACE.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()));
        dependent.update(DefaultField.RequireField.REPLACEPRIORITY.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEPRIORITY.getName()));
        dependent.update(DefaultField.RequireField.REPLACESTRA.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACESTRA.getName()));
        dependent.update(DefaultField.RequireField.REPLACEMETHOD.getName(), bomEntryRow.getValue(DefaultField.BOMField.REPLACEMETHOD.getName()));
        dependent.update(DefaultField.RequireField.__SCRAPRATIO__.getName(), bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATE.getName()));
        dependent.update(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()));
        dependent.update(DefaultField.RequireField.__FIXSCRAP__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
        dependent.update(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName(), bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()));
        dependent.update(DefaultField.RequireField.__LEADTIME__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName()));
        if (MRPUtil.convert(dependent.getValue(DefaultField.RequireField.__IS_EXPANDABLE__.getName()), Boolean.TRUE).booleanValue()) {
            dependent.update(DefaultField.RequireField.__IS_EXPANDABLE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ISPASSREQ.getName()));
        }
        dependent.update(DefaultField.RequireField.__COPTYPE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.COPTYPE.getName()));
        dependent.update(DefaultField.RequireField.__COPOPERATION__.getName(), bomEntryRow.getValue(DefaultField.BOMField.COPOPERATION.getName()));
        dependent.update(DefaultField.RequireField.__CHILDVALIDDATE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDVALIDDATE.getName()));
        dependent.update(DefaultField.RequireField.__CHILDINVALIDDATE__.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName()));
        dependent.update(DefaultField.RequireField.__ENTRYAUXPROPERTY__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()));
        dependent.update(DefaultField.RequireField.__REMARK__.getName(), bomEntryRow.getValue(DefaultField.BOMField.REMARK.getName()));
        dependent.update(DefaultField.RequireField.CONFIGUREDCODE.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName()));
        dependent.update(DefaultField.RequireField.ISDEPENTREQ.getName(), false);
        dependent.update(DefaultField.RequireField.__BOM_ENTRYID__.getName(), bomEntryRow.getValue(DefaultField.BOMField.ENTRYID.getName()));
        dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), null);
        this.clearDependRequireField(dependent);
        dependent.update(DefaultField.RequireField.PARENT_STRATEGY.getName(), rData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName()));
        boolean notHavInfo = false;
        Map<String, Object> info = this.ctx.getMaterialPlanInfo(MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()), ""), MRPUtil.convert(dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), ""), new HashMap<>(InvPlanUtil.getExtendValMap(this.ctx, dependent, 0)));
        if (info == null) {
            notHavInfo = !isCop;
            info = new HashMap<String, Object>(0);
        }
        dependent.update(DefaultField.RequireField.__CHILDMATERIALPLAN__.getName(), MRPUtil.convert(info.get("id"), 0L));
        if (bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIALATTR.getName()) != null) {
            dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), bomEntryRow.getValue(DefaultField.BOMField.CHILDMATERIALATTR.getName()));
        } else {
            dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), MRPUtil.convert(info.get("materialattr"), ""));
        }
        boolean isJump = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISJUMP.getName()), Boolean.FALSE);
        if (this.isFabricatedpart(dependent) && !isJump) {
            dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), null);
        } else {
            dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        }
        boolean isValid = this.syncDateCalcSettings(rData, dependent, bomEntryRow, parentBalancePeriod.getOrDefault(childIdx, 0));
        if (!isValid) {
            this.updateException(dependent, bomEntryRow, mapping, "87", ResManager.loadKDString("BOM\u5df2\u7ecf\u5931\u6548", "MRPMDependentReqStep_6", "mmc-mrp-mservice-calcnode", new Object[0]), true);
            return;
        }
        String replaceKey = this.getReplaceKey(bomEntryRow);
        boolean isFilter = this.ctx.isReplace() && !this.ctx.bomDatas().getMainMaterialGroup().containsKey(replaceKey) && MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE) != false;
        if (isFilter) {
            dependent.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
            dependent.update(DefaultField.RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
            dependent = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
            mapping.addChild(dependent);
            return;
        }
        if (notHavInfo) {
            this.updateException(dependent, bomEntryRow, mapping, "90", ResManager.loadKDString("\u672a\u627e\u5230\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u6216\u8ba1\u5212\u65b9\u5f0f\u4e0d\u4e00\u81f4\u3002", "MRPMDependentReqStep_3", "mmc-mrp-mservice-calcnode", new Object[0]));
            return;
        }
        this.doUpdateDate(rData, dependent);
        this.updateDependRequire(rData, dependent, bomEntryRow);
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
        Long parent_planscope = MRPUtil.convert(rData.getValue(DefaultField.RequireField.PLANSCOPE.getName()), 0L);
        Long orgId = Long.parseLong(org);
        Long[] values = new Long[]{orgId, 0L, 0L};
        String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, childMid);
        Long supply_network = MRPUtil.getLong(info, "supplynetwork");
        String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, parent_planscope.toString(), true);
        if (cacheValue != null) {
            Object[] data = JSON.parseObject(cacheValue, Object[].class);
            Long snt = MRPUtil.convert(data[2], 0L);
            if (snt > 0L) {
                supply_network = snt;
            }
        }
        boolean isCross = false;
        SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;
        if (supply_network != null && supply_network > 0L) {
            defSupplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supply_network, MRPUtil.convert(dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), ""), MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()), ""));
        }
        if (defSupplyOrgTypeStruct != null) {
            BillSupplyStrategy supplyStrategy = null;
            Long supply_org = null;
            for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
                supplyStrategy = entry.getValue().getStrategy();
                supply_org = Long.parseLong(entry.getKey());
                if (supplyStrategy == null) continue;
                break;
            }
            if (supplyStrategy != null && supplyStrategy == BillSupplyStrategy.RECEIVE) {
                isCross = true;
                dependent.update(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
                info = this.ctx.getMaterialPlanInfo(MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()), ""), supply_org.toString(), new HashMap<>(InvPlanUtil.getExtendValMap(this.ctx, dependent, 0)));
                if (info != null) {
                    dependent.update(DefaultField.RequireField.__CHILDMATERIALPLAN__.getName(), MRPUtil.convert(info.get("id"), 0L));
                    dependent.update(DefaultField.RequireField.MATERIALATTR.getName(), MRPUtil.convert(info.get("materialattr"), ""));
                }
                dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply_org);
                if (planModel.isEnablePlanScope()) {
                    Object[] newMftDatas = cacheDatas.getMftData4OrgAndMaterial(supply_org, Long.parseLong(childMid));
                    Long warehouse = MRPUtil.convert(newMftDatas[1], 0L);
                    Long location = MRPUtil.convert(newMftDatas[2], 0L);
                    Long scopeId = cacheDatas.getPlanScope4orgAndWarehouse(supply_org, warehouse);
                    cacheValue = cacheDatas.getPlanScopeCache(PlanScopeRelationConst.getRedisPlanScopeRelationKey(supply_org.toString(), childMid), scopeId.toString(), true);
                    if (cacheValue != null) {
                        Object[] data = JSON.parseObject(cacheValue, Object[].class);
                        warehouse = MRPUtil.convert(data[8], 0L);
                        location = MRPUtil.convert(data[9], 0L);
                    }
                    values = new Long[]{supply_org, warehouse, location};
                } else {
                    values = new Long[]{supply_org, 0L, 0L};
                }
            }
        }
        Integer delayDays = (Integer)bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName());
        if (delayDays == null) {
            delayDays = 0;
        }
        int childAttr = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        boolean isPhanto = MaterialAttribute.PHANTOMPART.getValue() == childAttr;
        String mid = String.valueOf(dependent.getValue(DefaultField.RequireField.MATERIAL.getName()));
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-dependent-req-resolve, mid: %s, mattr: %s, isJump: %s, bom-detail: %s", mid, childAttr, isJump, bomEntryRow));
        }
        boolean isVirtualRequire = childAttr != MaterialAttribute.PURCHASEDPART.getValue() && (isPhanto || isJump) && !isCop;
        if (isVirtualRequire) {
            // phantom or jump parts expand their own BOM children right after the current entry
            this.ctx.bomDatas().setFilter(null);
            qty = MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDQTY.getName()));
            dependent.update(DefaultField.RequireField.CONFIGPROPERTIES.getName(), cacheDatas.getConfigProperties(childMid));
            dependent.update(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName(), true);
            int bomRowIdx = this.findBOM(dependent);
            if (bomRowIdx != -1) {
                List<Integer> virtualChildren;
                bomFID = String.valueOf(this.ctx.bomDatas().getValue(DefaultField.BOMField.BOMID.getName(), bomRowIdx));
                this.start = System.currentTimeMillis();
                virtualChildren = this.findBOMChildren(bomFID, false);
                this.findBomChildrenTime += System.currentTimeMillis() - this.start;
                for (Integer idx : virtualChildren) {
                    rQtyMap.put(idx, reqQty);
                    if (parentBalancePeriod.containsKey(childIdx)) {
                        parentBalancePeriod.put(idx, parentBalancePeriod.get(childIdx) + delayDays);
                        continue;
                    }
                    parentBalancePeriod.put(idx, delayDays);
                }
                children.addAll(childrenListIdx + 1, virtualChildren);
                bomFID = String.valueOf(mapping.getBom().getValue(DefaultField.BOMField.BOMID.getName()));
                this.updateException(dependent, bomEntryRow, mapping, "112", ResManager.loadKDString("\u865a\u62df\u4ef6\u9700\u6c42\u4e0d\u53c2\u4e0eMRP\u8ba1\u7b97", "MRPMDependentReqStep_7", "mmc-mrp-mservice-calcnode", new Object[0]));
            } else {
                this.updateException(dependent, bomEntryRow, mapping, "30", ResManager.loadKDString("\u4e0d\u5b58\u5728\u5236\u9020BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                this.onlyUpdateException(dependent, "112", ResManager.loadKDString("\u865a\u62df\u4ef6\u9700\u6c42\u4e0d\u53c2\u4e0eMRP\u8ba1\u7b97", "MRPMDependentReqStep_7", "mmc-mrp-mservice-calcnode", new Object[0]));
            }
        }
        if (isCop) {
            List<RequireRowData> cops = mapping.getCops();
            if (cops == null) {
                cops = new ArrayList(16);
                mapping.setCops(cops);
            }
            cops.add(dependent);
            return;
        }
        SupplyStruct ss = planModel.getPriorityRelations().get(org);
        if (ss != null) {
            PlanScopeModel planScopeModel = this.ctx.getService(PlanScopeModel.class);
            Long supplier_org = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.CHILDSUPPLYORGUNIT.getName()), 0L);
            Long supplier_warehouse = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.CHILDWAREHOUSE.getName()), 0L);
            Long supplier_shipping = MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.CHILDLOCATION.getName()), 0L);
            if (!isCross && planModel.isEnablePlanScope()) {
                Long parent_mftversion = MRPUtil.convert(rData.getValue(DefaultField.RequireField.MFTVERSION.getName()), 0L);
                Long[] parentMftVersionData = cacheDatas.getMftVersion4Id(parent_mftversion);
                Object[] mftDatas = cacheDatas.getMftData4OrgAndMaterial(orgId, Long.parseLong(childMid));
                String invinfosrc = String.valueOf(mftDatas[6]);
                boolean isstockallot = MRPUtil.convert(mftDatas[9], Boolean.FALSE);
                dependent.update(DefaultField.RequireField.ISSTOCKALLOT.getName(), isstockallot);
                if ("B".equalsIgnoreCase(invinfosrc)) {
                    values = planScopeModel.getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, orgId, cacheKey);
                } else if ("C".equalsIgnoreCase(invinfosrc)) {
                    values = planScopeModel.getSupplyOrgAndWareHouse4MftVersion(parentMftVersionData, orgId, cacheKey);
                } else if ("D".equalsIgnoreCase(invinfosrc)) {
                    values = planScopeModel.getSupplyOrgAndWareHouse4MftVersionOrMftInfo(parentMftVersionData, mftDatas, orgId, cacheKey);
                } else if ("A".equalsIgnoreCase(invinfosrc)) {
                    values = planScopeModel.getSupplyOrgAndWareHouse4Bom(new Long[]{supplier_org, supplier_warehouse, supplier_shipping}, orgId, cacheKey);
                }
                if (values[0].equals(orgId)) {
                    Long mftId = MRPUtil.convert(mftDatas[7], 0L);
                    dependent.update(DefaultField.RequireField.MATERIALMFTINFO.getName(), mftId);
                }
            }
            dependent.update(DefaultField.RequireField.SUPPLIER_ORG.getName(), values[0]);
            dependent.update(DefaultField.RequireField.SUPPLIER_WAREHOUSE.getName(), values[1]);
            dependent.update(DefaultField.RequireField.SUPPLIER_SHIPPING.getName(), values[2]);
            dependent.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), values[0] == 0L || orgId.equals(values[0]) ? null : values[0]);
            dependent.update(DefaultField.RequireField.WAREHOUSE.getName(), values[1]);
        }
        if (isVirtualRequire) {
            return;
        }
        if (cacheDatas.isSelectMaterialPlan4PlanScope()) {
            Long productStorageOrgUnitID = DataBalanceUtil.getPlanScopeRequireOrg(dependent);
            Long warehouse = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.WAREHOUSE.getName()), 0L);
            cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(String.valueOf(productStorageOrgUnitID), childMid);
            ss = planModel.getPriorityRelations().get(String.valueOf(productStorageOrgUnitID));
            if (ss != null) {
                Long planScope = DataBalanceUtil.getPlanScopeByWareHouse(this.ctx, ss, productStorageOrgUnitID, childMid, false, cacheKey, 0L, warehouse, true);
                dependent.update(DefaultField.RequireField.PLANSCOPE.getName(), planScope);
            }
        }
        if (this.ctx.isReplace() || MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE).booleanValue()) {
            if (this.ctx.isReplace()) {
                RequireRowData row = dependent;
                HashMap<String, ReplaceStruct> mainMaterialGroup = this.ctx.bomDatas().getMainMaterialGroup();
                if (mainMaterialGroup.isEmpty() && "1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("ctxid: %s, mrprunner-replaceStruct-isNull", this.ctx.getMRPContextId()));
                }
                ReplaceStruct replaceStruct = repStructs.get(replaceKey);
                boolean isClone = false;
                if (replaceStruct == null) {
                    isClone = true;
                    replaceStruct = mainMaterialGroup.get(replaceKey);
                }
                if (replaceStruct == null) {
                    row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                    mapping.addChild(row);
                } else {
                    if (isClone) {
                        replaceStruct = replaceStruct.clone();
                        repStructs.put(replaceKey, replaceStruct);
                    }
                    if (MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE).booleanValue() || !MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName()), Boolean.FALSE).booleanValue()) {
                        row.setBomRow(bomEntryRow);
                        if (row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null) {
                            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                        }
                        this.ctx.loadRequireMaterialExtProps(row);
                        boolean isFlexPropMatch = ((Boolean)this.ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS)).booleanValue();
                        if (!isFlexPropMatch) {
                            ReplaceUtil.initRequireData4Replace(replaceStruct, row);
                        } else {
                            ReplaceUtil.initRequireData4ReplaceByAuxProperty(this.ctx, replaceStruct, row);
                        }
                    } else {
                        row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                        mapping.addChild(row);
                        row.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
                        String uuid = (String)rData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName());
                        if (uuid == null) {
                            uuid = UUID.randomUUID().toString();
                        }
                        row.update(DefaultField.RequireField.__REPLACE_KEY__.getName(), uuid);
                        rData.update(DefaultField.RequireField.__REPLACE_KEY__.getName(), uuid);
                    }
                }
            }
        } else {
            dependent = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
            mapping.addChild(dependent);
        }
    }

    private String getReplaceKey(RowData bomEntryRow) {
        String repId = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.REPLACEPLAN.getName()));
        String bomId = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()));
        if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
            bomId = String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.BOMID.getName()));
        }
        return MRPRuntimeConsts.getReplaceKey(bomId, repId);
    }

    protected void clearDependRequireField(RequireRowData dependent) {
        dependent.update(DefaultField.RequireField.SUPPLIER.getName(), null);
        dependent.update(DefaultField.RequireField.ONWORKQTY.getName(), null);
        dependent.update(DefaultField.RequireField.PICKEDQTY.getName(), null);
        dependent.update(DefaultField.RequireField.FLEXMETRICVALUE.getName(), null);
        dependent.update(DefaultField.RequireField.FLEXMETRICID.getName(), null);
        DataBalanceUtil.clearRequireData(dependent);
    }

    private void SerializableReplaceStruct(DataBalanceTable.RSMapping mapping) {
        Iterator<RequireRowData> iter = mapping.getChildrenIterator();
        while (iter.hasNext()) {
            RequireRowData row = iter.next();
            ReplaceStruct replaceStruct = (ReplaceStruct)row.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
            if (replaceStruct == null) continue;
            if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
                for (ReplaceMaterialStruct struct : reps) {
                    logger.warn(String.format("ctxid: %s, mrprunner-SerializableReplaceStruct, mid: %s, rowData: %s", this.ctx.getMRPContextId(), struct.getMaterial(), struct.getRequireRowData()));
                }
            }
            String json = SerializableUtils.toSerializedString(replaceStruct);
            row.update(DefaultField.RequireField.__REPLACE_STRUCT__.getName(), json);
        }
    }

    protected void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
    }

    protected void updateDependRequire(RequireRowData rData, RequireRowData dependent, RowData bomEntryRow) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.updateDependRequire(this.ctx.getMrpSdkEnv(), rData, dependent, bomEntryRow);
        }
    }

    protected void calcDate(RequireRowData require, BigDecimal qty) {
        Long end;
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
        }
        Integer inspectLeadDays = MRPUtil.convert(require.getValue(DefaultField.RequireField.INSPECTLEADDAYS.getName()), 0);
        Long date = (Long)require.getValue(DefaultField.RequireField.DATE.getName());
        MRPWorkCalendarManager wcm = this.ctx.dateManager();
        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        String requireProductOrgUnitID = String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
        date = sOcm.getDate(new Date(date), true).getTimeInMillis();
        end = (Long)require.getValue(DefaultField.RequireField.__END_DATE__.getName());
        if (end == null) {
            end = sOcm.getDate(new Date(date), true, inspectLeadDays).getTimeInMillis();
            require.update(DefaultField.RequireField.__END_DATE__.getName(), end);
            Long start = (Long)require.getValue(DefaultField.RequireField.__START_DATE__.getName());
            if (start == null) {
                Integer preProcessDays = (Integer)require.getValue(DefaultField.RequireField.PREPROCESSDAYS.getName());
                if (preProcessDays == null) {
                    preProcessDays = 0;
                }
                Integer postProcessDays = (Integer)require.getValue(DefaultField.RequireField.POSTPROCESSDAYS.getName());
                if (postProcessDays == null) {
                    postProcessDays = 0;
                }
                String leadType = (String)require.getValue(DefaultField.RequireField.LEADTYPE.getName());
                if (leadType == null) {
                    leadType = LeadType.FIXED.getValue();
                }
                start = end - preProcessDays.intValue() * 86400000L - postProcessDays.intValue() * 86400000L;
                Integer leadTime = 0;
                if (LeadType.FIXED.getValue().equals(leadType)) {
                    Object fixedLeadDays = require.getValue(DefaultField.RequireField.FIXEDLEADDAYS.getName());
                    if (fixedLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer)fixedLeadDays;
                    }
                    start = start - leadTime.intValue() * 86400000L;
                } else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
                    Object dynamicLeadDays = require.getValue(DefaultField.RequireField.DYNAMICLEADDAYS.getName());
                    if (dynamicLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer)dynamicLeadDays;
                    }
                    BigDecimal dynamicBatch = MRPUtil.toBigDecimal(require.getValue(DefaultField.RequireField.DYNAMICBATCH.getName()));
                    if (dynamicBatch != null) {
                        leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime.intValue();
                        start = start - leadTime.intValue() * 86400000L;
                    }
                }
                start = sOcm.getDate(new Date(end), true, preProcessDays + postProcessDays + leadTime).getTimeInMillis();
                require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
                require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), start);
            }
        }
    }

    protected boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        Long parentStart = (Long)parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        return this.syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }

    protected boolean syncDateCalcSettings(Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        boolean ret = true;
        Long bomTime = MRPUtil.getExpendBomTime(this.ctx, parent);
        Object validdateObj = bomEntryRow.getValue(DefaultField.BOMField.CHILDVALIDDATE.getName());
        Long validdate = validdateObj != null ? Long.parseLong(validdateObj.toString()) : 0L;
        Object invaliddateObj = bomEntryRow.getValue(DefaultField.BOMField.CHILDINVALIDDATE.getName());
        Long invaliddate = invaliddateObj != null ? Long.parseLong(invaliddateObj.toString()) : 0L;
        if (validdateObj != null && invaliddateObj != null && (bomTime.compareTo(validdate) < 0 || bomTime.compareTo(invaliddate) > 0)) {
            ret = false;
        }
        OrgBasedCalendarModel cal = this.ctx.dateManager().get(String.valueOf(dependent.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName())), String.valueOf(dependent.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())), String.valueOf(dependent.getValue(DefaultField.RequireField.MATERIAL.getName())));
        Integer delayDays = (Integer)bomEntryRow.getValue(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName());
        if (delayDays == null) {
            delayDays = 0;
        }
        long start = parentStart + (delayDays = Integer.valueOf(delayDays + parentBalancePeriod)) * 86400000L;
        if (cal != null) {
            start = cal.getDate(new Date(parentStart), false, delayDays.intValue()).getTimeInMillis();
        }
        dependent.update(DefaultField.RequireField.DATE.getName(), start);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (ret && imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.afterDependRequireDateCalc(this.ctx.getMrpSdkEnv(), parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
        }
        return ret;
    }

    protected boolean isFabricatedpart(RequireRowData row) {
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    private int findBOM(RowData requireData) {
        return this.findBOM(requireData, null);
    }

    public int findBOM(RowData requireData, BigDecimal rQty) {
        TraceSpan ts;
        Throwable primaryExc;
        if (this.isDynamicBOM) {
            String mid = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            if (this.ctx.bomDatas().getAlreadyDynamicRestoreBOMMaterial().add(mid)) {
                ts = Tracer.create("MRPMDependentReqStep.loadDynamicBOM", "loadDynamicBOM");
                primaryExc = null;
                try {
                    List<Object[]> datas = MRPCacheManager.getInst().getBOMTableSrcDataByGroup(this.ctx, mid);
                    this.ctx.bomDatas().restoreDatas(datas);
                }
                catch (Throwable e) {
                    primaryExc = e;
                    throw e;
                }
                finally {
                    if (ts != null) {
                        if (primaryExc != null) {
                            try {
                                ts.close();
                            }
                            catch (Throwable closeExc) {
                                primaryExc.addSuppressed(closeExc);
                            }
                        } else {
                            ts.close();
                        }
                    }
                }
            }
        }
        boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), Boolean.FALSE);
        Long bomId = 0L;
        Long org = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (org <= 0L) {
            org = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }
        Long matid = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        Long configId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()), 0L);
        String configProperty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.CONFIGPROPERTIES.getName()), "");
        if (mrp_consider_pro_version_to_bom && rQty != null) {
            CacheDatas.MftVersionQueryParam mftVersionQueryParam;
            CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
            Long materialMftInfo = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALMFTINFO.getName()), 0L);
            Long material = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
            mftVersionQueryParam = new CacheDatas.MftVersionQueryParam(org, material);
            mftVersionQueryParam.setMaterialMftInfo(materialMftInfo);
            if ("2".equals(configProperty)) {
                mftVersionQueryParam.setConfigure(configId);
            }
            boolean isFlexPropMatch = (Boolean)this.ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
            if (isFlexPropMatch) {
                Long materialflexprops = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
                mftVersionQueryParam.setAuxproperty(materialflexprops);
            }
            Long[] mftVersionData = cacheDatas.getMftVersion4orgAndMftInfo(mftVersionQueryParam, MRPUtil.getExpendBomTime(this.ctx, requireData), rQty);
            requireData.update(DefaultField.RequireField.MFTVERSION.getName(), mftVersionData[3]);
            requireData.update(DefaultField.RequireField.WORKCENTER.getName(), mftVersionData[4]);
            bomId = MRPUtil.convert(mftVersionData[5], 0L);
        }
        if (bomId > 0L) {
            int idx = this.ctx.bomDatas().getCol(DefaultField.BOMField.BOMID.getName()).getFirstNoCheck(bomId);
            if (idx < 0) {
                String msg = MRPUtil.appendExceptionMsg(requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("\u751f\u4ea7\u7248\u672c\u6307\u5b9aBOM\u4e0d\u5728BOM\u6570\u636e\u8303\u56f4\u5185", "MRPMDependentReqStep_9", "mmc-mrp-mservice-calcnode", new Object[0]));
                requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                return idx;
            }
            RowData bomData = this.ctx.bomDatas().fetchRow(idx);
            Boolean isSuperBom = MRPUtil.convert(bomData.getValue(DefaultField.BOMField.ISSUPERBOM.getName()), Boolean.FALSE);
            if (isSuperBom.booleanValue() && "2".equals(configProperty) && configId > 0L) {
                String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
                Integer hashKey = key.hashCode();
                if (this.configToNewBomId.containsKey(hashKey)) {
                    bomId = this.configToNewBomId.get(hashKey) == null ? bomId : this.configToNewBomId.get(hashKey);
                } else {
                    Map<Long, List<Long>> config2bomIds = GenOrderBomService.genOrderBomBySingleConfigCode(this.ctx, "model_pom", org, matid, bomId, Collections.singletonList(configId), new MemoryGrid(6000), new HashMap<>(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
                    Long newBomId = config2bomIds.get(configId) != null && !config2bomIds.get(configId).isEmpty() ? config2bomIds.get(configId).get(0) : null;
                    this.configToNewBomId.put(hashKey, newBomId);
                    bomId = newBomId == null ? bomId : newBomId;
                }
                return this.ctx.bomDatas().getCol(DefaultField.BOMField.BOMID.getName()).getFirstNoCheck(bomId);
            }
            return idx;
        }
        int bomRowIdx = DataMatchUtils.findBOM(this.ctx, this.keyBuffer, this.bomCache, requireData);
        String key = matid.toString() + '.' + org + '.' + configId;
        if (bomRowIdx == -1 && configId > 0L && "2".equals(configProperty) && this.configBomCache.add(key.hashCode())) {
            GenOrderBomService.genOrderBomBySingleConfigCode(this.ctx, "model_pom", org, matid, null, Collections.singletonList(configId), new MemoryGrid(6000), new HashMap<>(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
            bomRowIdx = DataMatchUtils.findBOM(this.ctx, this.keyBuffer, this.bomCache, requireData);
        }
        return bomRowIdx;
    }

    private void updateException(RequireRowData dependent, RowData bomEntryRow, DataBalanceTable.RSMapping mapping, String code, String msg) {
        this.updateException(dependent, bomEntryRow, mapping, code, msg, false);
    }

    private void updateException(RequireRowData dependent, RowData bomEntryRow, DataBalanceTable.RSMapping mapping, String code, String msg, boolean isRemove) {
        this.onlyUpdateException(dependent, code, msg);
        RequireRowData row = new RequireRowData(this.ctx.requireDatas().getSrcDatas(), this.ctx.requireDatas().fill(dependent), dependent);
        row.setBomRow(bomEntryRow);
        isRemove = isRemove || MRPUtil.convert(bomEntryRow.getValue(DefaultField.BOMField.ISREPLACE.getName()), Boolean.FALSE);
        if (!isRemove) {
            mapping.addChild(row);
        }
    }

    private void onlyUpdateException(RequireRowData dependent, String code, String msg) {
        msg = MRPUtil.appendExceptionMsg(dependent.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), msg);
        dependent.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
        code = MRPUtil.appendExceptionNumber(dependent.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), code);
        dependent.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), code);
    }

    private List<Integer> findBOMChildren(String bomFID, boolean isHaveCops) {
        List<Integer> boms = DataMatchUtils.findBOMChildren(this.ctx, this.bomChildrenCache, bomFID);
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-findBOMChildren: bomFID: %s, subCount: %s", bomFID, boms.size()));
        }
        if (!isHaveCops) {
            int idx = this.ctx.bomDatas().getColIdx().get(DefaultField.BOMField.COPTYPE.getName());
            Iterator<Integer> it = boms.iterator();
            while (it.hasNext()) {
                Integer i = it.next();
                Object v = this.ctx.bomDatas().fetchRow(i).get(idx);
                CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
                if (copTypeEnum == null) continue;
                it.remove();
            }
        }
        return boms;
    }

    public String getDesc() {
        return Tips.getCreateDependentReq();
    }

    private final boolean isDynamicBOM;
    private Set<Integer> configBomCache = new HashSet(16);
    private Map<Integer, Long> configToNewBomId = new HashMap<Integer, Long>(16);
}
