package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceResolver implements IEventResolver {

    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

    protected int llc;
    protected String materialId;
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;

    protected String outputType;
    protected Map<String, Integer> midAndOrg2mAttr = new HashMap(2);

    protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap(2);

    protected void saveRSMappings(List<Map<String, Object>> details) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            if (!mapping.isCalDetail()) {
                continue;
            }
            RequireRowData require = mapping.getRequire();
            List<RowData> supplys = mapping.getSupplys();
            boolean isInvLevel = MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()),false);
            boolean is_inv_water_level = MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()),false);
            if(isInvLevel){
                InvPlanUtil.updateInvRequireFields(ctx,require,require.getValue(RequireField.PRODUCTIONORGUNIT.getName()),require.getValue(RequireField.MATERIAL.getName()));
            }
            int mAttr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
            if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
                mAttr = MaterialAttribute.STORAGEPART.getValue();
            }
            if(mapping.getPoList()!=null) {
                BigDecimal virtualQty = mapping.getVirtualQty();
                for (SimplePlanOrder spo : mapping.getPoList()) {
                    HashMap entry = new HashMap();
                    BigDecimal rQty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
                    String exceptionMsg = spo.getExceptionMsg();
                    String exceptionNumber = spo.getExceptionNumber();
                    entry.put("materialattr", mAttr);
                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
                    entry.put("tracknumber",require.getValue(RequireField.TRACKNUMBER.getName()));
                    Object supplyAuxpty = require.getLong(RequireField.SUPPLY_MATERIALFLEXPROPS.getName());
                    supplyAuxpty = supplyAuxpty == null ? spo.getAuxProperty() : supplyAuxpty;

                    if (supplyAuxpty != null) {
                        entry.put("supplyauxpty", supplyAuxpty);
                    }

                    //库存水位占用
                    if(isInvLevel || is_inv_water_level){
                        exceptionMsg = MRPUtil.appendExceptionMsg(exceptionMsg, ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]));
                        exceptionNumber = MRPUtil.appendExceptionNumber(exceptionNumber, "98");
                    }

                    String poNum = getPoNum(spo, mAttr);
                    String key  = String.format("%s\u0001%s",requireDataModel.getOutputType(),poNum);
                    if(ctx.getPoNum2InvRequireQty().get(key)!=null && isInvLevel) {
                        require.update(DefaultField.RequireField.__INV_PO_QTY__.getName(),ctx.getPoNum2InvRequireQty().get(key));
                    }
                    rQty = DataBalanceUtil.getDetailQty(rQty, virtualQty, require);
                    if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                        continue;
                    }
                    Long supplyDate = spo.getSupplyDate();
                    if (supplyDate == null) {
                        if(require.getValue(RequireField.BATCHPOLICYRICHDATE.getName())!=null){
                            supplyDate = MRPUtil.convert(require.getValue(RequireField.BATCHPOLICYRICHDATE.getName()),0L);
                        }
                    }
                    Long date = supplyDate == null ? (Long) require.getValue(RequireField.DATE.getName()) : supplyDate;
                    if (!mapping.isClearRequire()) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                        entry.put("demandqty", rQty);
                        if (MRPUtil.isNeedReserve(ctx, require)) {
                            if(isRemovePO(ctx,String.valueOf((Object) require.getValue(RequireField.__PLAN_TAG__.getName())))) {
                                String billKey = String.format("%s-%s", outputType, spo.getId());
                                Set<String> removePo = ctx.getRemovePlanOrders()
                                        .computeIfAbsent(String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())),k -> new HashSet<>(16));
                                removePo.add(billKey);
                            }else{
                                spo.setNumber(poNum);
                                spo.setSupplyDate(date);
                                spo.setQty(rQty);
                                addReserveCacheData(ctx, spo, require, outputType);
                            }
                        }
                    } else {
                        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
                    }
                    updateDetailBomId(poNum,entry);
                    String bt = ctx.getRelatedSupplyBillType(mAttr);
                    entry.put("supplybilltype", bt == null ? ResManager.loadKDString("新建计划订单", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]) : bt);
                    entry.put("supmaterial", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("supplybillf7", outputType);
                    entry.put("supplyqty", rQty);
                    entry.put("originsupplyqty", rQty);
                    entry.put("supplydate", date);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                    entry.put("supplybillentryseq", 0);
                    entry.put("supplyorg", spo.getProductOrgUnit());
                    entry.put("supplybillid", spo.getId());
                    entry.put("supplybillno", poNum);
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("supplyoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));
                    entry.put("supplantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
                    if (spo.getAdjustFlag() != null) {
                        entry.put("adjustqty", spo.getQty());
                        entry.put("adjustdate", spo.getAdjustDate());
                        entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
                        entry.put("supplydate", spo.getAdjustDate());
                    }
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    Long supply_tracknumber = require.getLong(RequireField.SUPPLY_TRACKNUMBER.getName());
                    Object isTrackMatch = require.getValue(RequireField.IS_TRACK_MATCH.getName());
                    // 如果已匹配上追踪供给那么赋值追溯供给追踪号
                    if(MRPUtil.convert(isTrackMatch, false)) {
                        entry.put("suptracknumber", supply_tracknumber != null ? supply_tracknumber : spo.getTrackNumber());
                    }
                    // 其它缺省字段赋值
                    entry.put("supplyproject",spo.getProject());
                    entry.put("supplysupplier",spo.getSupplier());
                    entry.put("supplyplanscope",spo.getPlanScope());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
            if(supplys!=null) {
                BigDecimal rQty = MRPUtil.convert(require.getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);

                for (RowData supply : supplys) {
                    HashMap entry = new HashMap();
                    entry.put("materialattr", mAttr);
                    //记录原材料和组织对应关系
                    String key = supply.getValue(SupplyField.MATERIAL.getName())+"\u0001"+supply.getValue(SupplyField.SUPPLYORGUNIT.getName());
                    midAndOrg2mAttr.putIfAbsent(key,mAttr);
                    // 模拟单据时计算订单日期
                    if(ctx.getCustomParams("simulationbillid")!=null){
                        calcOrderDate(require,supply);
                    }
                    //库存占用
                    if(isInvLevel || is_inv_water_level){
                        markInvLevelRequireOccupySupply(supply);
                    }

                    boolean isNewCreateBill = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
                    BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()),BigDecimal.ZERO);
                    // 需求大于等于供给时扣减需求；否则供给取剩余需求数量
                    if(rQty.compareTo(sQty)>=0){
                        rQty = rQty.subtract(sQty);
                    }
                    else{
                        sQty = rQty;
                    }
                    // 库存水位需求使用已记录的占用数量
                    String invBillKey = String.format("%s\u0001%s",supply.getString(SupplyField.BILL_ENTITY.getName()),supply.getString(SupplyField.BILLNUMBER.getName()));
                    if(isInvLevel && ctx.getPoNum2InvRequireQty().get(invBillKey)!=null){
                        sQty = ctx.getPoNum2InvRequireQty().get(invBillKey);
                        supply.update(DefaultField.SupplyField.QTY.getName(),sQty);
                        if(sQty.compareTo(BigDecimal.ZERO)<=0){
                            continue;
                        }
                    }
                    if((!isInvLevel && !is_inv_water_level) || isNewCreateBill) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                        entry.put("demandqty", sQty);
                    }else{
                        entry.put("demandqty", BigDecimal.ZERO);
                    }
                    if(sQty.compareTo(BigDecimal.ZERO)==0 && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                        logger.warn(String.format("mrprunner-save-detail-require: %s", require));
                        logger.warn(String.format("mrprunner-save-detail-supply: %s", supply));
                    }
                    // 新建供给单据更新BOM信息
                    if(isNewCreateBill){
                        updateDetailBomId(supply.getString(SupplyField.BILLNUMBER.getName()),entry);
                    }
                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    putSupplyDetail(ctx, entry, supply, llc);
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                    if (isSelectBillPlan) {
                        Map<Long, BigDecimal> billIdQtys = mid2billIdQtys.computeIfAbsent(String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName())), k-> new HashMap<>(16));
                        Long supplyKey = getSupplyKey(supply);
                        BigDecimal qty = billIdQtys.getOrDefault(supplyKey, BigDecimal.ZERO);
                        qty = qty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                        billIdQtys.put(supplyKey, qty);
                    }
                }
            }
            if (mapping.getPoList()==null || mapping.getPoList().isEmpty()) {
                if(supplys==null || supplys.isEmpty()){
                    HashMap entry = new HashMap();
                    entry.put("materialattr", mAttr);
                    putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                    Object isMergeReq = require.getValue(RequireField.__IS_MERGE_.getName());
                    if (isMergeReq == Boolean.TRUE) {
                        entry.put("ismerge", isMergeReq);
                        entry.put("mergebillno", require.getValue(RequireField.__MERGE_REQBILL_NUM_.getName()));
                        entry.put("mergebillentryseq", require.getValue(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
                        entry.put("mergebillid", require.getValue(RequireField.__MERGE_REQBILL_ID_.getName()));
                        entry.put("mergebillentryid", require.getValue(RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
                    } else if (require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) == null && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-oom-require-data, mid: %s, rowdatas: %s", materialId, require));
                    }
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    if(!entry.containsKey("ismerge")){
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
        }
    }

    /**
     * 更新下层BomId
     */
    private void updateDetailBomId(String poNum,Map<String, Object> entry) {
        Integer bomIdx = (Integer)ctx.getPo2BomIdx().get(poNum);
        if (bomIdx!=null) {
            RowData bomData = ctx.bomDatas().fetchRow(bomIdx);
            String superBomId = String.valueOf((Object) bomData
                .getValue(DefaultField.BOMField.__SUPER_BOMID__.getName()));
            if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
                superBomId = String.valueOf((Object) bomData
                    .getValue(DefaultField.BOMField.BOMID.getName()));
            }
            entry.put("parentbomid", superBomId);
            entry.put("bomversion",
                bomData.getValue(DefaultField.BOMField.BOMVERSION.getName()));
        }
    }

    /**
     * 库存水位占用将供给标记为异常
     */
    private void markInvLevelRequireOccupySupply(RowData supply) {
        String exceptionNumber = MRPUtil.convert(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), "");
        if(!exceptionNumber.contains("98")){
            String exceptionMsg = ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]);
            exceptionNumber = "98";
            supply.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), true);
            exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
            exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
            supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
            supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
        }
    }

    private boolean isRemovePO(IMRPEnvProvider ctx,String tag){
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        if(check.isEmpty()){
            check.add(0L);
        }
        if("null".equals(tag) || StringUtils.isBlank(tag)){
            tag = "0";
        }
        return !check.contains(Long.valueOf(tag));
    }

    /**
     * 生成预留数据缓存
     */
    private void addReserveCacheData(IMRPEnvProvider provider, SimplePlanOrder po, RequireRowData require, String outPutType) {
        Long material = require.getLong(RequireField.MATERIAL.getName());
        String reservedType = require.getString(RequireField.RESERVEDTYPE.getName());
        boolean isWeak = StringUtils.equals(reservedType, "B");
        Object reserve_billno = require.getValue(RequireField.RESERVE_BILLNO.getName());
        Object reserve_billid = require.getValue(RequireField.RESERVE_BILLID.getName());
        Object reserve_billentryid = require.getValue(RequireField.RESERVE_BILLENTRYID.getName());
        Object reserve_billentryseq = require.getValue(RequireField.RESERVE_BILLENTRYSEQ.getName());
        String bill_obj = outPutType;
        Object billNo = require.getValue(RequireField.BILLNUMBER.getName());
        Object billId = require.getValue(RequireField.BILLID.getName());
        Object billEntryId = require.getValue(RequireField.BILLENTRYID.getName());
        Object billEntrySeq = require.getValue(RequireField.BILLENTRYSEQ.getName());
        String billEntity = require.getString(RequireField.BILL_ENTITY.getName());
        // 预留下游单据为空时用来源生成预留。
        if (reserve_billid == null) {
            reserve_billno = billNo;
            reserve_billid = billId;
            reserve_billentryid = billEntryId;
            reserve_billentryseq = billEntrySeq;
            bill_obj = billEntity;
        }
        Map<String, Object> resMap = new HashMap<>(32);
        resMap.put("ori_bill_obj", billEntity);
        resMap.put("ori_bill_no", billNo);
        resMap.put("ori_bill_id", billId);
        resMap.put("ori_billentry_id", billEntryId);
        resMap.put("ori_billentry_seq", billEntrySeq);
        resMap.put("bill_obj", bill_obj); // 下游单据类型
        resMap.put("r_sale_org", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        resMap.put("r_biz_date", require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? require.getLong(RequireField.DATE.getName()) : require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        resMap.put("s_biz_date", po.getSupplyDate());
        resMap.put("bill_no", reserve_billno);
        resMap.put("bill_id", reserve_billid);
        resMap.put("billentry_id", reserve_billentryid);
        resMap.put("billentry_seq", reserve_billentryseq);
        resMap.put("s_org", po.getProductOrgUnit());
        resMap.put("bal_obj", outPutType);
        resMap.put("bal_id", po.getId());
        resMap.put("s_billnum", po.getNumber());
        resMap.put("bal_entryid", po.getId());
        resMap.put("s_materiel", material);
        resMap.put("s_unit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("s_baseunit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("qty", po.getQty());
        resMap.put("base_qty", po.getQty());
        resMap.put("ori_qty", po.getQty());
        resMap.put("isweak", isWeak);
        resMap.put("isNew", "1");
        resMap.put("change_type", "1");
        resMap.put("create_date", new Date());
        resMap.put("creater", RequestContext.get().getCurrUserId());
        resMap.put("reservesource", "MRP");
        resMap.put("priority", require.getInteger(RequireField.__PRIORITY_LEVEL__.getName()));
        resMap.put("isgenreserve", MRPUtil.convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), false));
        List<Map<String, Object>> list = provider.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
        list.add(resMap);
    }
}
